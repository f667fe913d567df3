/*
 * When clicked, marks its device as the pending revoke target in shared state.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RevokeDeviceClick(
    private val device: JSONObject,
    private val revoke: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        revoke.value = device
    }
}
