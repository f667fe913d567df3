/*
 * Semantics block that gives a task's selection control an accessibility content description.
 */
package icu.langyu.wfd

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

class WorkflowQueueScreenTaskDescription(
    private val task: DownloadTask,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // The fixed prefix is followed by fileName when title is empty or only whitespace.
        receiver.contentDescription = "选择任务 " + (if (task.title.isBlank()) task.fileName else task.title)
    }
}
