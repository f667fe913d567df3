/*
 * Provides the media-metadata JSON export, the update prompt screen, and the palette and HTTP
 * client the UI shares. Export walks the parse result and its nested media items recursively into
 * one pretty-printed JSON string. The update prompt takes all its state from the caller (whether
 * an update is running, progress and label) and reports taps only through the two callbacks. It
 * keeps no state of its own.
 */
package icu.langyu.wfd

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

internal val Glow = Color(0xFFD8CEFF)

/**
 * Output is indented by 2 spaces and carries a fixed format tag. Because exported_at is the
 * current epoch milliseconds, two exports of the same result differ.
 */
internal fun exportMetadata(parsed: ParseResult): String {
    // Recursive: each piece is serialized by this same function, so any depth of nesting becomes
    // nested "media" arrays. The type is always written, while blank title, url or cover keys are
    // left out.
    fun media(item: MediaItem): JSONObject = JSONObject().apply {
        put("type", item.type)
        if (item.title.isNotBlank()) put("title", item.title)
        if (item.url.isNotBlank()) put("url", item.url)
        if (item.cover.isNotBlank()) put("cover", item.cover)
        // An empty pieces list omits the "media" key entirely rather than writing an empty array.
        if (item.pieces.isNotEmpty()) put("media", JSONArray().also { pieces -> item.pieces.forEach { pieces.put(media(it)) } })
    }
    return JSONObject().apply {
        put("format", "wfd-media-metadata-v1")
        put("exported_at", System.currentTimeMillis())
        // These fields are written even when blank, unlike avatar, which is skipped when blank.
        put("title", parsed.title); put("author", parsed.author); put("platform", parsed.platform)
        put("page_url", parsed.pageUrl); put("cover", parsed.cover)
        if (parsed.avatar.isNotBlank()) put("avatar", parsed.avatar)
        put("items", JSONArray().also { items -> parsed.items.forEach { items.put(media(it)) } })
    }.toString(2)
}

/**
 * onLater is passed to AppPage as its first argument and is also the click handler of the "暂不更新"
 * button. The progress bar and label appear only while updating is true, and a blank label falls
 * back to the default text.
 */
@Composable
fun UpdateBox(info: UpdateInfo, updating: Boolean, progress: Float, label: String, onUpdate: () -> Unit, onLater: () -> Unit) =
    AppPage(
        onLater,
        { Text("版本更新") },
        { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("发现新版本 ${info.version}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge); Text(info.notes, color = MaterialTheme.colorScheme.onSurfaceVariant); if (updating) { Text(label.ifBlank { "正在下载并验证更新，可返回继续使用应用。" }); DownloadBar(progress) }; Text(
            "下载后会检查完整性和应用签名，再交由系统确认安装。",
            style = MaterialTheme.typography.bodyMedium,
        ) } },
        {
            // Disabling the button while updating stops a second onUpdate from this button.
            // AnimatedContent keyed on updating swaps the text for a spinner, scaling between 0.86
            // and full size.
            Button(onClick = onUpdate, enabled = !updating) { WithSpring {
                AnimatedContent(updating, transitionSpec = { (fadeIn() + scaleIn(spring(dampingRatio = Spring.DampingRatioLowBouncy), initialScale = .86f)).togetherWith(fadeOut() + scaleOut(targetScale = .86f)) }, label = "update button") { running ->
                    if (running) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp); Text("下载安装中") } else Text("立即下载")
                }
            } }
        },
    ) { TextButton(onClick = onLater) { WithSpring { Text("暂不更新") } } }

/**
 * Values are 0xAARRGGBB with alpha FF, so every colour here is fully opaque.
 */
internal val Accent = Color(0xFF9B85F5)
private val AccentDark = Color(0xFF394C76)
internal val Page = Color(0xFF0B1220)
internal val Ink = Color(0xFFF0F4FA)
internal val Muted = Color(0xFFAAB6C8)
private val Line = Color(0xFF394A62)
internal val Soft = Color(0xFF1D2A3E)
private val CardBg = Color(0xFF121C2D)
internal val CardShape = RoundedCornerShape(22.dp)
/**
 * Built once at file-class initialization and shared. It uses a 15-second connect timeout and a
 * 20-second read timeout.
 */
private val imageClient = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
