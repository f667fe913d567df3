/*
 * Click handler that hands its bound task to the model's openTask.
 */
package icu.langyu.wfd

class WorkflowQueueScreenOpenAction(
    private val model: AppModel,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        model.openTask(task)
    }
}
