/*
 * Re-sends a favorite row's source and media selector with a new tag list on the IO dispatcher,
 * then shows a toast and refreshes favorites.
 */
package icu.langyu.wfd

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class SaveFavoriteTags(
    private val row: JSONObject,
    private val tags: List<String>,
    private val model: AppModel,
    private val account: String,
    private val epoch: Int,
) {
    suspend operator fun invoke() {
        try {
            val entry = JSONObject()
                .put("source", row.optString("source"))
                .put("media_selector", row.optString("media_selector"))
                .put("tags", JSONArray(tags))
            withContext(Dispatchers.IO) {
                model.api.saveFavorite(entry, account)
            }
            // A result for a stale account or epoch is dropped.
            if (!model.same(account, epoch)) return
            model.toast = "标签已保存"
            model.refreshFavorites()
        } catch (ex: Exception) {
            // A blank or missing error message falls back to a fixed failure text.
            if (model.same(account, epoch)) model.toast = ex.message.orEmpty().ifBlank { "标签保存失败" }
        }
    }
}
