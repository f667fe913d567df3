/*
 * Click handler that puts its task into the shared cancelConfirm state, replacing any task stored
 * there.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class WorkflowQueueScreenOpenCancelConfirm(
    private val task: DownloadTask,
    private val cancelConfirm: MutableState<DownloadTask?>,
) : () -> Unit {
    override fun invoke() {
        cancelConfirm.value = task
    }
}
