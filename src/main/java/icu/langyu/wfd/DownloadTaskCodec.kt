/*
 * Serializes download tasks to a JSON array string and back. encode writes each field under its
 * own key. decodeStrict rebuilds the tasks and rejects the whole array if any entry is invalid or
 * an id repeats. decode turns that rejection into an empty list.
 */
package icu.langyu.wfd

import org.json.JSONArray
import org.json.JSONObject

object DownloadTaskCodec {
  fun encode(tasks: List<DownloadTask>): String {
    val arr = JSONArray()
    for (t in tasks) {
      arr.put(
        JSONObject().apply {
          put("id", t.id); put("account", t.account); put("url", t.url); put("title", t.title)
          put("type", t.type); put("referer", t.referer); put("state", t.state)
          put("done", t.done); put("total", t.total); put("error", t.error)
          put("uri", t.uri); put("fileName", t.fileName); put("mime", t.mime)
          put("createdAt", t.createdAt); put("author", t.author)
          put("platform", t.platform); put("workKey", t.workKey)
          put("originalSource", t.originalSource)
          put("selector", t.selector)
          put("priority", t.priority)
          put("order", t.order)
          put("scheduledAt", t.scheduledAt)
        }
      )
    }
    return arr.toString()
  }

  /**
   * Bad input and an empty array both give an empty list here.
   */
  fun decode(raw: String): List<DownloadTask> = decodeStrict(raw) ?: emptyList()

  // 任一条目非法或 id 重复时整体返回 null
  fun decodeStrict(raw: String): List<DownloadTask>? = try {
    val tasks = JSONArray(raw).let { arr ->
      (0 until arr.length()).map { i ->
        arr.optJSONObject(i) ?: throw IllegalArgumentException("invalid task")
        // An entry that is not a JSON object throws before this. After that, the url and state
        // keys must exist, and id must be non-empty letters, digits or hyphens. account must stay
        // non-blank after normalizing, and state must be one of six values.
        DownloadTask(id = arr.getJSONObject(i).optString("id").also { require(it.matches(Regex("[a-zA-Z0-9-]+"))) }, account = AccountKeys.normalize(arr.getJSONObject(i).optString("account")).also { require(it.isNotBlank()) }, url = arr.getJSONObject(i).also { require(it.has("url")) }.optString("url"), title = arr.getJSONObject(i).optString("title"), type = arr.getJSONObject(i).optString("type"), referer = arr.getJSONObject(i).optString("referer"), state = arr.getJSONObject(i).also { require(it.has("state")) }.optString("state", "paused").also { require(it in setOf("queued", "downloading", "paused", "failed", "canceled", "completed")) },
        done = arr.getJSONObject(i).optLong("done", -1L).also { require(it >= 0) }, total = arr.getJSONObject(i).optLong("total", -1L).also { require(it >= 0) }, error = arr.getJSONObject(i).optString("error"), uri = arr.getJSONObject(i).optString("uri"),
        fileName = arr.getJSONObject(i).optString("fileName"), mime = arr.getJSONObject(i).optString("mime"), createdAt = arr.getJSONObject(i).optLong("createdAt"),
        author = arr.getJSONObject(i).optString("author"), platform = arr.getJSONObject(i).optString("platform"),
        workKey = arr.getJSONObject(i).optString("workKey"), originalSource = arr.getJSONObject(i).optString("originalSource"),
        selector = arr.getJSONObject(i).optString("selector"),
        priority = arr.getJSONObject(i).optInt("priority").also { require(it in -1..1) },
        order = arr.getJSONObject(i).optLong("order"),
        scheduledAt = arr.getJSONObject(i).optLong("scheduledAt").also { require(it >= 0L) },
      )
    }
    }
    // A set shrinks on repeats: ids a, b, a give a set size of 2 against 3 tasks.
    require(tasks.map { it.id }.toSet().size == tasks.size) { "duplicate task id" }
    tasks
  } catch (e: Exception) {
    // Parse errors and failed require checks alike end here as null.
    null
  }
}
