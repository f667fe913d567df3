/*
 * Writes its task into the shared nullable cancelConfirm state; clicking again stores the same
 * task, so nothing changes.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class WorkflowQueueScreenOpenCancelConfirmMenu(
    private val task: DownloadTask,
    private val cancelConfirm: MutableState<DownloadTask?>,
) : () -> Unit {
    override fun invoke() {
        cancelConfirm.value = task
    }
}
