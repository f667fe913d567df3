/*
 * Restores the queue through the model, then closes the recovery confirmation by clearing its
 * flag.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class AccountToolsRestoreQueue(
    private val model: AppModel,
    private val recoveryConfirmState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        model.restoreQueue()
        recoveryConfirmState.value = false
    }
}
