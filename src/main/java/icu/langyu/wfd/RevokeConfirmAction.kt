/*
 * Carries out a confirmed revocation by reading the pending target and all-others flag, clearing
 * both, then calling the API on the IO dispatcher in the given scope. The result is applied only
 * if the signed-in email still equals the account. Busy is set before launch and reset in finally.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RevokeConfirmAction(
    private val scope: CoroutineScope,
    private val revokeDelegate: MutableState<JSONObject?>,
    private val othersDelegate: MutableState<Boolean>,
    private val busyDelegate: MutableState<Boolean>,
    private val model: AppModel,
    private val account: String,
    private val api: AccountApi,
    private val devicesDelegate: MutableState<List<JSONObject>>,
    private val errorDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The values are captured before clearing because the coroutine reads them later. The
        // target must be non-null when allOthers is false, or !! throws into the error state.
        val target = revokeDelegate.value; val allOthers = othersDelegate.value; revokeDelegate.value = null; othersDelegate.value = false; busyDelegate.value = true
        // A revoked current session logs out; otherwise the device list is emptied and a toast
        // asks for a reload.
        scope.launch { try { val response = withContext(Dispatchers.IO) { if (allOthers) api.revokeOthers(account) else api.revokeDevice(target!!.getString("id"), account) }; if (model.email == account) { if (response.optBoolean("revoked_current")) model.logout() else { devicesDelegate.value = emptyList(); model.toast = "已撤销，请刷新设备列表" } } } catch (e: Exception) { errorDelegate.value = e.message.orEmpty() } finally { busyDelegate.value = false } }
    }
}
