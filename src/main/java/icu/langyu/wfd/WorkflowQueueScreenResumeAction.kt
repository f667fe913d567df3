/*
 * Click handler that passes its bound task to the model's resumeTask.
 */
package icu.langyu.wfd

class WorkflowQueueScreenResumeAction(
    private val model: AppModel,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        model.resumeTask(task)
    }
}
