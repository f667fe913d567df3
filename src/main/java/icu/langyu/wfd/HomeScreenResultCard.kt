/*
 * Renders the result card for one parsed post: cover banner, author and title, action rows, the
 * two download buttons, then one collapsible block per item with its media pieces. Almost every
 * action hands off to AppModel, and what the card shows is read back from model state: expanded,
 * selected, busy, downloading, activeUrl and progress. Saving the cover is the one action done
 * here. It runs on the passed scope, fetches bytes on the IO dispatcher through AccountApi, writes
 * them with saveBytes and records them with addSaved, with savingCoverState marking the save as
 * running. Export puts the JSON into exportJsonState first and only then starts the launcher.
 */
package icu.langyu.wfd

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Declared on ColumnScope so the caller places it inside a Column. The two MutableState holders
 * are passed in rather than remembered here, so their values live with the caller that created
 * them.
 */
@Composable
fun ColumnScope.HomeScreenCardContent(
    parsed: ParseResult,
    model: AppModel,
    context: Context,
    metadataExport: ManagedActivityResultLauncher<String, Uri?>,
    exportJsonState: MutableState<String>,
    scope: CoroutineScope,
    savingCoverState: MutableState<Boolean>,
    api: AccountApi,
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Computed once and passed to every NetImage, inline player and the cover byte fetch
        // below.
        val referer = Parser.referer(parsed.platform, parsed.pageUrl)
        // Without a post cover, the first image item stands in for it.
        val coverForDownload = parsed.cover.ifBlank {
            // Example: a blank cover with items [video, image A, image B] gives A's url. If no
            // item is an image the result is an empty string, which hides the banner and disables
            // the cover button.
            parsed.items.firstOrNull { labelOf(it.type) == "图片" }?.url.orEmpty()
        }
        // The banner is drawn only when a usable url exists.
        if (coverForDownload.isNotBlank()) {
            NetImage(
                coverForDownload,
                referer,
                Modifier.fillMaxWidth().height(180.dp),
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            NetImage(parsed.avatar, referer, Modifier.size(40.dp), 20)
            // A placeholder is used when the author is blank. The chip row below shows the author
            // only when it is non-blank, so a blank author appears only here.
            Text(
                parsed.author.ifBlank { "未知作者" },
                color = Ink,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Chip(platformLabel(parsed.platform))
                    if (parsed.author.isNotBlank()) {
                        Text(parsed.author, color = Muted, fontSize = 13.sp)
                    }
                }
                Text(
                    parsed.title,
                    color = Ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 26.sp,
                )
            }
            TextButton({ model.closeResult() }) {
                Text("换一条")
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Looked up on every recomposition of this row; the lambdas below capture this
            // instance.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copying is disabled for a blank title, so an empty clip is never written.
            TextButton(
                {
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("作品标题", parsed.title),
                    )
                    model.toast = "已复制标题。"
                },
                enabled = parsed.title.isNotBlank(),
            ) {
                Text("复制")
            }
            // The JSON must be stored before launch so it is in place when the launcher returns;
            // the suggested filename is filenameBase plus ".json".
            TextButton({ exportJsonState.value = exportMetadata(parsed); metadataExport.launch(parsed.filenameBase() + ".json") }) {
                Text("导出")
            }
            TextButton(
                {
                    // Skips a new launch while a save is flagged as running; together with the
                    // enabled flag this keeps repeat taps from starting parallel saves.
                    if (!savingCoverState.value) {
                        scope.launch {
                            savingCoverState.value = true
                            try {
                                // The network fetch and the file write both run on the IO
                                // dispatcher, because api.bytes is evaluated inside this block as
                                // saveBytes' argument.
                                val image = withContext(Dispatchers.IO) {
                                    saveBytes(
                                        context,
                                        parsed.filenameBase(),
                                        "封面.jpg",
                                        api.bytes(coverForDownload, referer),
                                    )
                                }
                                // Runs back on the scope's own dispatcher and records the saved
                                // cover as a one-element list.
                                addSaved(context, parsed, parsed.filenameBase(), listOf(image))
                                model.toast = "✓ 已保存封面。"
                            } catch (exception: CancellationException) {
                                throw exception
                            } catch (exception: Exception) {
                                // Any other failure, whether network or write, becomes a warning
                                // toast built by Errors.message.
                                model.toast = "⚠ ${Errors.message(exception)}"
                            } finally {
                                // Reset on success, failure and cancellation alike, so the button
                                // re-enables and its label returns to the normal text.
                                savingCoverState.value = false
                            }
                        }
                    }
                },
                enabled = coverForDownload.isNotBlank() && !savingCoverState.value,
            ) {
                Text(if (savingCoverState.value) "保存中…" else "封面")
            }
            // The draft is filled before the result is closed, so the fill runs while the result
            // is still open.
            TextButton({
                model.fillDraftFromResult()
                model.closeResult()
            }) {
                Text("源")
            }
            TextButton({ model.openExternal() }) {
                Text("页面")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Favorites and watch-later use the same call and differ only in the key string
            // passed.
            TextButton({ model.saveFavorite("favorite") }) {
                Text("收藏")
            }
            TextButton({ model.saveFavorite("watch") }) {
                Text("稍后再看")
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "点一条，下方会展开里面的图片、视频或音频",
                color = Muted,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f)
            )
            TextButton(
                {
                    // Switches between the first item open (0) and nothing open (-1). Example:
                    // with item 2 open, a tap sets 0 rather than -1.
                    model.expanded = if (model.expanded == 0) -1 else 0
                }
            ) {
                // A single item gets an open or closed label that follows the state; with several
                // items the label stays the same whatever is expanded.
                Text(
                    when {
                        parsed.items.size == 1 &&
                            model.expanded == 0 -> "收起"

                        parsed.items.size == 1 -> "展开"
                        else -> "全部"
                    }
                )
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Both downloads are disabled while the model is busy. Equal weights and fillMaxHeight
            // keep the two buttons the same size within the 48dp minimum row.
            SoftButton(
                "下载所选",
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                !model.busy
            ) { model.downloadSelected() }
            Button(
                { model.downloadAll() },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                enabled = !model.busy,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(Accent),
                contentPadding = PaddingValues(0.dp),
            ) {
                Text("下载全部")
            }
        }
        // For each item, its pieces come from piecesOf. It is open when expanded equals its index,
        // and active when a download is running and one of its piece urls equals activeUrl.
        parsed.items.forEachIndexed { index, item ->
            val pieces = model.piecesOf(item)
            val open = model.expanded == index
            val active = model.downloading && pieces.any { it.url == model.activeUrl }
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Page),
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The post-level tick state and its toggle both live in the model, keyed by
                    // the item index.
                    Checkbox(
                        model.postChecked(index),
                        { model.togglePost(index) },
                        colors = CheckboxDefaults.colors(Accent),
                    )
                    // The preview is chosen in order: the item's own cover, then the item url if
                    // it is an image, then the post cover. If all are blank, no thumbnail is
                    // drawn.
                    val preview = item.cover.ifBlank {
                        if (labelOf(item.type) == "图片") item.url else parsed.cover
                    }
                    if (preview.isNotBlank()) {
                        // Tapping the thumbnail only opens this item, while tapping the text
                        // column next to it toggles it.
                        NetImage(
                            preview,
                            referer,
                            Modifier
                                .size(72.dp)
                                .clickable { model.expanded = index },
                        )
                    }
                    // Example: with item 3 open, tapping item 3 sets -1 and tapping item 1 sets 1,
                    // so at most one item is open at a time.
                    Column(
                        Modifier
                            .padding(start = 10.dp)
                            .weight(1f)
                            .clickable { model.expanded = if (model.expanded == index) -1 else index },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(itemLabel(item), color = Ink, fontWeight = FontWeight.SemiBold)
                        Text(if (open) "收起" else "点击查看", color = Muted, fontSize = 12.sp)
                    }
                    // Downloads just this item; while its pieces are in progress the label
                    // switches to the in-progress text.
                    TextButton(
                        { model.downloadPost(item) },
                        enabled = !model.busy,
                    ) {
                        Text(if (active) "中…" else "此条")
                    }
                }
                // The summary line joins the type label and the piece count. When the item has a
                // title, its first 100 characters are added, and a fixed closing note always ends
                // the line.
                Text(
                    "媒体类型：${labelOf(item.type)} · ${pieces.size} 项" +
                            item.title.takeIf { it.isNotBlank() }
                                ?.let { " · " + it.take(100) }.orEmpty() +
                            "；接口未提供多版本画质选项。",
                    Modifier.padding(8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (open) {
                    // Pieces are composed only for the open item, so closed items load no media
                    // players or full-size images.
                    pieces.forEachIndexed { i, piece ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(
                                    start = 12.dp,
                                    end = 8.dp,
                                    bottom = 8.dp
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Each piece's tick is membership of pieceKey(index, i) in
                            // model.selected; togglePiece changes that set.
                            Checkbox(
                                model.pieceKey(index, i) in model.selected,
                                { model.togglePiece(index, i) },
                                colors = CheckboxDefaults.colors(Accent),
                            )
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // Images and audio get their own views, and every other type,
                                // including unknown labels, falls through to the video player.
                                when (labelOf(piece.type)) {
                                    "图片" -> NetImage(
                                        piece.url,
                                        referer,
                                        Modifier
                                            .fillMaxWidth()
                                            .height(180.dp),
                                    )

                                    "音频" -> InlineAudio(piece.url, referer, piece.title)
                                    else -> InlineVideo(piece.url, referer)
                                }
                            }
                        }
                    }
                }
                // The progress bar appears only under the item whose piece matches activeUrl,
                // using the model's shared progress value.
                if (active)
                    DownloadBar(
                        model.progress,
                        Modifier.padding(start = 12.dp, end = 12.dp, bottom = 8.dp)
                    )
            }
        }
    }
}
