/*
 * Closes the recovery confirmation by setting its shared flag to false; nothing is restored.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class AccountToolsDismissRecovery(
    private val recoveryConfirmState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        recoveryConfirmState.value = false
    }
}
