/*
 * Function object mapping a task to its id, visible only in this file.
 */
package icu.langyu.wfd

private object WorkflowQueueScreenTaskIdSelector : (DownloadTask) -> String {
    override fun invoke(task: DownloadTask): String = task.id
}
