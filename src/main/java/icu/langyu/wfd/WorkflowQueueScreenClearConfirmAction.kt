package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class WorkflowQueueScreenClearConfirmAction(
    private val clearConfirm: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only opens the confirmation; the history is cleared from there.
     */
    override fun invoke() {
        clearConfirm.value = true
    }
}
