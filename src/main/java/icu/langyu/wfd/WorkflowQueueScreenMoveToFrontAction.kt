package icu.langyu.wfd

class WorkflowQueueScreenMoveToFrontAction(
    private val model: AppModel,
    private val task: DownloadTask,
) : () -> Unit {
    /**
     * Passes only moveToFront = true; every other configureTask argument keeps its default.
     */
    override fun invoke() {
        model.configureTask(task, moveToFront = true)
    }
}
