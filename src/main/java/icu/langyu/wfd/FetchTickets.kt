/*
 * Fetches one page of feedback tickets for an account.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun fetchTickets(api: AccountApi, more: Boolean, account: String, tickets: MutableState<List<JSONObject>>): JSONObject {
    // Asking for more starts after the tickets already held, so 20 loaded gives offset 20;
    // otherwise it starts at 0.
    val offset = if (more) tickets.value.size else 0
    return api.feedbackList(offset, account)
}
