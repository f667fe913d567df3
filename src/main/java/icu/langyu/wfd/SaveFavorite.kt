/*
 * Builds a favorite or watch-later entry from a parse result and saves it on the IO dispatcher. It
 * then shows a toast and refreshes the favorites list.
 */
package icu.langyu.wfd

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class SaveFavorite(
    private val parsed: ParseResult,
    private val kind: String,
    private val model: AppModel,
    private val account: String,
    private val epoch: Int,
) {
    suspend operator fun invoke() {
        try {
            val entry = JSONObject()
                .put("source", parsed.pageUrl)
                .put("media_selector", "")
                .put("title", parsed.title)
                .put("author", parsed.author)
                .put("platform", parsed.platform)
                .put("kind", if (kind == "watch") "watch" else "favorite")
            withContext(Dispatchers.IO) {
                model.api.saveFavorite(entry, account)
            }
            // Skips the UI update if the account or epoch changed while the save ran.
            if (!model.same(account, epoch)) return
            model.toast = if (kind == "watch") "已加入稍后再看" else "已收藏作品"
            model.refreshFavorites()
        } catch (ex: Exception) {
            if (model.same(account, epoch)) model.toast = ex.message.orEmpty().ifBlank { "收藏失败" }
        }
    }
}
