/*
 * Click handler that passes its bound task to the model's shareTask.
 */
package icu.langyu.wfd

class WorkflowQueueScreenShareAction(
    private val model: AppModel,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        model.shareTask(task)
    }
}
