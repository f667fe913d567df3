package icu.langyu.wfd

class WorkflowQueueScreenRetryAgainAction(
    private val model: AppModel,
    private val task: DownloadTask,
) : () -> Unit {
    /**
     * Identical model call to the first retry action, bound to another control.
     */
    override fun invoke() {
        val currentModel = model;
        val appModel = currentModel;
        appModel.retryTask(task);
    }
}
