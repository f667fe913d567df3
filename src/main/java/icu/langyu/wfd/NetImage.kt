/*
 * Downloads remote images over one shared OkHttp client and shows them as rounded Compose images,
 * and builds short labels for media items. NetImage keeps the decoded bitmap in state keyed by the
 * url, runs loadBitmap on the IO dispatcher inside an effect, and draws a Soft placeholder box
 * until a bitmap arrives. loadBitmap tries its candidate addresses in order and returns the first
 * one that downloads and decodes.
 */
package icu.langyu.wfd

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One client serves every loadBitmap call.
 */
private val imageClient = OkHttpClient()

private fun typeColor(type: String): Color = when {
    // The image test runs first, so a type naming both image and audio gets the image color.
    type.lowercase().contains("image") || type.contains("图") -> Color(0xFFDB2777)
    type.lowercase().contains("audio") || type.lowercase().contains("music") || type.contains("音频") -> Color(0xFF059669)
    else -> Accent
}

@Composable
fun NetImage(url: String, referer: String, modifier: Modifier = Modifier, corner: Int = 12) {
    // Keying remember on url resets the bitmap to null when the url changes, so the old image is
    // not shown while the new one loads.
    var bitmap by remember(url) { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
    androidx.compose.runtime.LaunchedEffect(url, referer) {
        // A blank url keeps the placeholder.
        if (url.isBlank()) return@LaunchedEffect
        // A failed load returns null, which keeps the placeholder.
        bitmap = withContext(Dispatchers.IO) { loadBitmap(url, referer) }
    }
    val shape = RoundedCornerShape(corner.dp)
    val image = bitmap
    if (image != null) {
        androidx.compose.foundation.Image(
            bitmap = image,
            contentDescription = "作品媒体预览",
            modifier = modifier.clip(shape),
            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
        )
    } else {
        Box(modifier.clip(shape).background(Soft))
    }
}

fun loadBitmap(url: String, referer: String): androidx.compose.ui.graphics.ImageBitmap? {
    // Try the pbs.fxtwitter.com mirror first, then fall back to the original address
    val urls = buildList {
        if (url.contains("://pbs.twimg.com")) add(url.replace("://pbs.twimg.com", "://pbs.fxtwitter.com"))
        add(url)
    }
    for (u in urls) {
        try {
            val builder = Request.Builder().url(u).header("User-Agent", "Mozilla/5.0")
            if (referer.isNotBlank()) builder.header("Referer", referer)
            // A non-success status, a missing body or bytes that do not decode all fall through to
            // the next address.
            imageClient.newCall(builder.get().build()).execute().use { response ->
                if (!response.isSuccessful) return@use
                val bytes = response.body?.bytes() ?: return@use
                val decoded = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (decoded != null) return decoded.asImageBitmap()
            }
        } catch (_: Exception) {
            // A thrown error, such as a network failure or a malformed url, also moves on to the
            // next address.
            continue
        }
    }
    return null
}

fun itemLabel(item: MediaItem): String {
    // An item with no pieces is counted as its own single piece.
    val pieces = item.pieces.ifEmpty { listOf(item) }
    val images = pieces.count { piece -> labelOf(piece.type) == "图片" }
    val videos = pieces.count { piece -> labelOf(piece.type) == "视频" }
    val audios = pieces.count { piece -> labelOf(piece.type) == "音频" }
    val parts = buildList {
        // For example, two image pieces and one video piece give "图片 2 张 · 视频".
        if (images > 0) add(if (images > 1) "图片 $images 张" else "图片")
        if (videos > 0) add(if (videos > 1) "视频 $videos" else "视频")
        if (audios > 0) add(if (audios > 1) "音频 $audios" else "音频")
    }
    // If no piece maps to any of the three labels, the label falls back to the item's own type.
    return parts.joinToString(" · ").ifBlank { labelOf(item.type) }
}
