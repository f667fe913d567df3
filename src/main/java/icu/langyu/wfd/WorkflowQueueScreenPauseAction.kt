/*
 * Click handler that passes its bound task to the model's pauseTask.
 */
package icu.langyu.wfd

class WorkflowQueueScreenPauseAction(
    private val model: AppModel,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        model.pauseTask(task)
    }
}
