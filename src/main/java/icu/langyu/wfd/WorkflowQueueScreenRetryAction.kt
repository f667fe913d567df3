/*
 * Click handler that passes its bound task to the model's retryTask.
 */
package icu.langyu.wfd

class WorkflowQueueScreenRetryAction(
    private val model: AppModel,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        model.retryTask(task)
    }
}
