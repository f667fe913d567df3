/*
 * Click handler that passes its bound task to the model's requestReparse.
 */
package icu.langyu.wfd

class WorkflowQueueScreenReparseAction(
    private val model: AppModel,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        model.requestReparse(task)
    }
}
