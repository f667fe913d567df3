/*
 * Handles a redeem-code click. It checks the entered code, marks the screen busy, and calls
 * AccountApi.redeem on the IO dispatcher. It then writes the outcome to the message state, the
 * points and the toast. The busy flag is cleared once the coroutine ends, whether it succeeded,
 * failed, or the account changed.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RedeemCodeClick(
    private val scope: CoroutineScope,
    private val redeemCode: MutableState<String>,
    private val redeemMsg: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val model: AppModel,
    private val account: String,
    private val api: AccountApi,
) : () -> Unit {
    override fun invoke() {
        val code = redeemCode.value.trim()
        // Blank or whitespace-only input stops here, before any network call or change to the busy
        // flag.
        if (code.isBlank()) { redeemMsg.value = "请输入卡密"; return }
        busy.value = true; redeemMsg.value = "正在兑换…"
        scope.launch {
            try {
                val data = withContext(Dispatchers.IO) { api.redeem(code, account) }
                // Results are dropped if the signed-in account changed meanwhile
                if (model.email == account) {
                    // If the response has no points field, the current points are kept.
                    model.points = data.optInt("points", model.points)
                    redeemCode.value = ""
                    redeemMsg.value = "兑换成功，已到账 ${data.optInt("added")} 积分，当前 ${model.points} 积分"
                    model.toast = "卡密兑换成功"
                }
            } catch (e: Exception) {
                // A null or blank exception message falls back to the generic failure text.
                if (model.email == account) redeemMsg.value = e.message?.ifBlank { "兑换失败，请稍后重试" } ?: "兑换失败，请稍后重试"
            } finally {
                busy.value = false
            }
        }
    }
}
