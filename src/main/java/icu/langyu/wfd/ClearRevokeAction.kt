/*
 * Resets the pending revoke target and the all-other-devices flag, which dismisses any pending
 * revoke confirmation.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ClearRevokeAction(
    private val revokeDelegate: MutableState<JSONObject?>,
    private val othersDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        revokeDelegate.value = null
        othersDelegate.value = false
    }
}
