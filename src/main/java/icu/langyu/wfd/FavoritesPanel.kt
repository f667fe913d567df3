/*
 * Shows the current account's favourite and watch-later rows, each a JSON object held by the
 * model, along with a summary of tags and their counts. A launched effect asks the model to
 * refresh whenever the account changes, and the list redraws from model state. Each row gets an
 * editable tag field filled from its saved tags. Edits stay local until the save button splits the
 * text into a list for the model, while delete passes only the row id.
 */
package icu.langyu.wfd

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Favourites and watch-later rows of the current account with their tags, loaded when the account screen opens. */
@Composable
fun FavoritesPanel(model: AppModel) {
    val account = model.email
    // Keyed on the account, so switching accounts reloads the list; a blank account sends no
    // request and the list keeps whatever the model holds.
    LaunchedEffect(account) {
        if (account.isNotBlank()) model.refreshFavorites()
    }
    AppCard {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeading("收藏与稍后再看", "在解析结果上点收藏或稍后再看")
            if (model.favoritesLoading) Text("正在加载收藏…", color = Muted, fontSize = 13.sp)
            if (model.favoriteTags.isNotEmpty()) {
                // Each entry is a tag with its count, so tag a with 3 and tag b with 1 read
                // "标签：a（3） · b（1）".
                Text("标签：" + model.favoriteTags.joinToString(" · ") { (tag, count) -> "$tag（$count）" }, color = Muted, fontSize = 13.sp)
            }
            model.favorites.forEach { row ->
                val saved = row.optJSONArray("tags")?.let { tags -> List(tags.length()) { tags.optString(it) } }.orEmpty()
                // Keyed on the saved tags, so the field shows what the server holds after each refresh.
                val tags = remember(account, row.optString("id"), saved) { mutableStateOf(saved.joinToString(" ")) }
                Text(row.optString("title").ifBlank { row.optString("source") }, color = Ink, fontWeight = FontWeight.SemiBold)
                Text(
                    "${platformLabel(row.optString("platform"))} · ${row.optString("author").ifBlank { "未知作者" }} · ${if (row.optString("kind") == "watch") "稍后再看" else "收藏"}${if (saved.isEmpty()) "" else "\n标签：" + saved.joinToString("、")}",
                    color = Muted,
                    fontSize = 13.sp,
                )
                Field(tags.value, { tags.value = it }, "标签", "用空格分开，最多 8 个")
                Row {
                    // Runs of whitespace, commas, full-width commas or 、 split the text and blank
                    // pieces are dropped, so " a, b、c" saves [a, b, c] and an empty field saves an
                    // empty list.
                    TextButton(onClick = { model.saveFavoriteTags(row, tags.value.split(Regex("[\\s,，、]+")).filter { it.isNotBlank() }) }) { Text("保存标签") }
                    TextButton(onClick = { model.deleteFavorite(row.optString("id")) }) { Text("删除") }
                }
                HorizontalDivider()
            }
        }
    }
}
