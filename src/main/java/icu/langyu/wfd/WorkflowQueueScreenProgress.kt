/*
 * Completed fraction clamped to 0..1: done 50 of total 200 gives 0.25, done 300 gives 1.
 */
package icu.langyu.wfd

class WorkflowQueueScreenProgress(
    private val task: DownloadTask,
) : () -> Float {
    override fun invoke(): Float {
        return (task.done.toFloat() / task.total).coerceIn(0f, 1f)
    }
}
