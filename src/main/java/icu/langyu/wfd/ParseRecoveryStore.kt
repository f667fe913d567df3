/*
 * Keeps pending parse requests for one account in SharedPreferences, keyed by request id; put
 * writes a JSON record, remove deletes it, and the readers also accept older plain-text entries.
 */
package icu.langyu.wfd

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

class ParseRecoveryStore(context: Context, account: String) {
    /**
     * One preferences file per account.
     */
    private val prefs = context.getSharedPreferences("parse_pending_${AccountKeys.storageKey(account)}", Context.MODE_PRIVATE)

    @Throws(JSONException::class)
    fun put(id: String, source: String, targetId: String = "", targetState: String = "") {
        val value = JSONObject().put("source", source).put("targetId", targetId).put("targetState", targetState).toString()
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs.edit().putString(id, value).commit()) { "无法保存解析请求，请检查存储空间" }
    }

    fun remove(id: String) {
        check(prefs.edit().remove(id).commit()) { "无法保存请求完成状态，请保留原编号稍后查询" }
    }

    /**
     * Non-JSON or malformed values give null, so target and targetState fall back to an empty
     * string.
     */
    private fun record(value: String): JSONObject? = if (!value.startsWith("{")) null else runCatching { JSONObject(value) }.getOrNull()
    fun target(id: String): String = (prefs.all[id] as? String)?.let { record(it)?.optString("targetId") }.orEmpty()

    fun targetState(id: String): String = (prefs.all[id] as? String)?.let { record(it)?.optString("targetState") }.orEmpty()

    // Older entries hold the plain source text instead of a JSON record.
    fun list(): Map<String, String> = prefs.all.mapValues { entry ->
        val stored = entry.value as? String ?: ""
        if (stored.startsWith("{")) record(stored)?.optString("source").orEmpty() else stored
    }
}
