/*
 * Wraps a device reload as a reusable no-argument callback. It holds the scope, state and account
 * that loadDevices needs and passes them unchanged on each call.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class LoadDevicesRef(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val model: AppModel,
    private val account: String,
    private val api: AccountApi,
    private val devices: MutableState<List<JSONObject>>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        loadDevices(scope, busy, model, account, api, devices, error)
    }
}
