package icu.langyu.wfd

class WorkflowQueueScreenResetAction(
    private val model: AppModel,
    private val task: DownloadTask,
) : () -> Unit {
    /**
     * Passes only reset = true; every other configureTask argument keeps its default.
     */
    override fun invoke() {
        val currentModel = model;
        val appModel = currentModel;
        appModel.configureTask(task, reset = true);
    }
}
