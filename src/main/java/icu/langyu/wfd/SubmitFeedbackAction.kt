/*
 * Sends one feedback message with its client request id on the IO dispatcher and merges the
 * returned ticket into the shown list. The result is applied only while the signed-in email still
 * matches the account. A failure leaves the inputs and the saved draft untouched, and busy is
 * cleared in finally whatever the outcome.
 */
package icu.langyu.wfd

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SubmitFeedbackAction(
    private val model: AppModel,
    private val account: String,
    private val message: String,
    private val linked: String,
    private val draft: SharedPreferences,
    private val id: String,
    private val api: AccountApi,
    private val ticketsDelegate: MutableState<List<JSONObject>>,
    private val textDelegate: MutableState<String>,
    private val requestIdDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String>,
    private val busyDelegate: MutableState<Boolean>,
) {
    suspend fun submit() {
        try {
            val data = withContext(Dispatchers.IO) { api.feedback(message, id, linked, account) }
            if (model.email == account) {
                val ticket = data.getJSONObject("ticket")
                // Drops any entry with the same id and puts the returned ticket first, so a
                // resubmit shows one ticket. For example, [B, A] plus a returned A becomes [A, B].
                val filtered = ticketsDelegate.value.filterNot { it.optString("id") == ticket.optString("id") }
                ticketsDelegate.value = listOf(ticket) + filtered
                // Only clear the inputs if they were not edited while the request was running
                if (textDelegate.value == message && requestIdDelegate.value.trim() == linked) {
                    textDelegate.value = ""
                    requestIdDelegate.value = ""
                }
                // The draft is cleared only if it still holds this request's id, and commit writes
                // it synchronously.
                if (draft.getString("client_request_id", null) == id) draft.edit().clear().commit()
                errorDelegate.value = ""; model.toast = "反馈已提交"
            }
        } catch (e: Exception) {
            // A missing "ticket" field also lands here.
            errorDelegate.value = "提交结果未确定：${e.message.orEmpty()}。重试相同内容将复用原编号。"
        } finally {
            busyDelegate.value = false
        }
    }
}
