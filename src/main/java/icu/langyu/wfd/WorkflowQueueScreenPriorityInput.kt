package icu.langyu.wfd

class WorkflowQueueScreenThreadsInput(
    private val model: AppModel,
    private val task: DownloadTask,
) : (String) -> Unit {
    /**
     * Parses the typed text as an integer and applies it to this task's configuration.
     */
    override fun invoke(text: String) {
        val currentModel = model;
        val appModel = currentModel;
        appModel.configureTask(task, text.toInt());
    }
}
