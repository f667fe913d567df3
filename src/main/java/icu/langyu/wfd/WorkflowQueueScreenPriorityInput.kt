/*
 * Text handler that parses the text as an Int and passes it to configureTask.
 */
package icu.langyu.wfd

class WorkflowQueueScreenPriorityInput(
    private val model: AppModel,
    private val task: DownloadTask,
) : (String) -> Unit {
    override fun invoke(text: String) {
        model.configureTask(task, text.toInt())
    }
}
