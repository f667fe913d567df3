/*
 * Opens the recovery confirmation by setting its flag to true; nothing is restored yet.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class AccountToolsShowRecoveryConfirm(
    private val recoveryConfirmState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        recoveryConfirmState.value = true
    }
}
