package icu.langyu.wfd

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

class WorkflowQueueScreenTaskDescription(
    private val task: DownloadTask,
) : (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit {
    /**
     * Accessibility label for the row's selection control.
     */
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        val currentTask = task;
        val semantics = receiver;
        // A blank title, including whitespace-only, falls back to the file name.
        semantics.contentDescription = "选择任务 " + (if (currentTask.title.isBlank()) currentTask.fileName else currentTask.title);
    }
}
