/*
 * Click handler that, like the plain retry action, calls retryTask with its task.
 */
package icu.langyu.wfd

class WorkflowQueueScreenRetryAgainAction(
    private val model: AppModel,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        model.retryTask(task)
    }
}
