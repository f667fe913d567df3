/*
 * Compose pieces for showing a local file and its transfer. InlineVideo keeps one ExoPlayer per
 * file id and feeds it the file. Player errors flow into state through a listener. A loop polls
 * every 300 ms to mirror position and duration into the clock text and slider. The dragging flag
 * is shared between the slider and that loop, so a drag is not overwritten mid-gesture. Separate
 * helpers draw a transfer row, format milliseconds, pick a type label and copy text to the
 * clipboard.
 */
package icu.langyu.wfd

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import java.io.File

/** A file a player shows: [id] keys the player's state. */
private data class FileOut(val id: String)

/** One transfer as its row shows it: [progress] in percent, below 0 while unknown; [speed] in MB/s. */
private data class TransferState(val name: String, val progress: Int, val speed: Double, val done: Boolean)

@androidx.annotation.OptIn(UnstableApi::class)
@Composable
private fun InlineVideo(f: FileOut, file: File) {
    val ctx = LocalContext.current
    /**
     * All state is keyed on f.id, so a new id starts fresh. A fraction of -1 means no position has
     * been read yet.
     */
    var playerError by remember(f.id) { mutableStateOf<String?>(null) }
    var fraction by remember(f.id) { mutableStateOf(-1f) }
    var dragging by remember(f.id) { mutableStateOf(false) }
    var position by remember(f.id) { mutableStateOf(0) }
    var duration by remember(f.id) { mutableStateOf(0) }

    /**
     * The player is built once per f.id. The live offsets only matter if the item is a live
     * stream.
     */
    val exoPlayer = remember(f.id) {
        ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(ctx)
                    .setLiveTargetOffsetMs(3_000)
                    .setLiveMinOffsetMs(2_000)
            )
            .build()
    }

    /**
     * Disposal runs when f.id changes or the view leaves composition, and it releases the player.
     * The remember above then builds a new player for the new id.
     */
    DisposableEffect(f.id, exoPlayer) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Reaching READY clears an earlier error, so a recovered item hides the message.
                if (playbackState == Player.STATE_READY) playerError = null
            }

            override fun onPlayerError(error: PlaybackException) {
                playerError = "播放失败：${error.errorCodeName}"
            }
        }
        exoPlayer.addListener(listener)
        onDispose {
            exoPlayer.removeListener(listener)
            exoPlayer.release()
        }
    }

    /**
     * The duration is coerced to at least 0 because an unknown duration reads as negative. For
     * example, p=45000 and d=180000 give fraction 0.25. Skipping the fraction while dragging keeps
     * the thumb under the finger.
     */
    LaunchedEffect(f.id, exoPlayer) {
        while (true) {
            val p = exoPlayer.currentPosition
            position = p.toInt()
            val d = exoPlayer.duration.coerceAtLeast(0L)
            duration = d.toInt()
            if (!dragging) {
                fraction = if (d > 0) (p.toFloat() / d.toFloat()).coerceIn(0f, 1f)
                else 0f
            }
            kotlinx.coroutines.delay(300)
        }
    }

    /**
     * This reloads only when the path changes: it resets the shown state, loads the file and
     * starts playback once it is ready.
     */
    LaunchedEffect(file.absolutePath, exoPlayer) {
        playerError = null
        fraction = -1f
        position = 0
        duration = 0
        val item = MediaItem.fromUri(Uri.fromFile(file))
        exoPlayer.setMediaItem(item)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    Column {
        AndroidView(
            factory = { c ->
                PlayerView(c).apply {
                    // The built-in controls are hidden because the row and slider below replace
                    // them.
                    useController = false
                    player = exoPlayer
                    setBackgroundColor(0xFF000000.toInt())
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
        )

        if (playerError != null) {
            Text(
                playerError.orEmpty(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The button toggles on playWhenReady rather than isPlaying, so a press while
            // buffering pauses.
            FilledTonalButton(
                onClick = { if (exoPlayer.playWhenReady) exoPlayer.pause() else exoPlayer.play() },
                contentPadding = PaddingValues(0.dp),
                modifier = Modifier.size(40.dp)
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = "播放/暂停")
            }
            Text(
                "${clock(position)} / ${clock(duration)}",
                style = MaterialTheme.typography.labelSmall
            )
        }

        // The slider clamps the -1 sentinel to 0. On release it seeks to fraction times duration,
        // so 0.5 of 180000 gives 90000 ms. With an unknown duration no seek happens, and the next
        // poll moves the thumb back.
        Slider(
            value = if (fraction < 0f) 0f else fraction,
            onValueChange = {
                dragging = true
                fraction = it
            },
            onValueChangeFinished = {
                val d = exoPlayer.duration
                if (d > 0) exoPlayer.seekTo((fraction * d).toLong())
                dragging = false
            },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun TransferRow(t: TransferState, onCancel: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A finished transfer shows the done label. Otherwise a negative progress shows the upload
        // label, and anything else shows a percent. Speed has one decimal, so progress 42 and
        // speed 3.456 give "42%  name  3.5 MB/s".
        Text(
            "${if (t.done) "✓ 已完成" else if (t.progress < 0) "→ 正在上传" else "${t.progress}%"}  ${t.name}  ${"%.1f".format(t.speed)} MB/s",
            style = MaterialTheme.typography.bodySmall,
            color = if (t.done) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f)
        )
        // Cancel is offered only while the transfer is not done.
        if (!t.done) {
            IconButton(onClick = onCancel) {
                Icon(Icons.Default.Close, contentDescription = "取消")
            }
        }
    }
}

/**
 * Negative input counts as 0. Minutes are not wrapped into hours, so 125000 gives "2:05" and
 * 3600000 gives "60:00".
 */
fun clock(ms: Int): String {
    val s = ms.coerceAtLeast(0) / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

/** 文件标签：视频/图片/音频/文件 */
internal fun labelOf(type: String): String {
    // English keywords are matched on the lowercased text, Chinese ones on the original. The first
    // match wins, so a type naming both video and image is labelled video.
    val t = type.lowercase()
    return when {
        t.contains("video") || type.contains("视频") -> "视频"
        t.contains("image") || type.contains("图") -> "图片"
        t.contains("audio") || t.contains("music") || type.contains("音频") -> "音频"
        else -> "文件"
    }
}

private fun copy(ctx: Context, text: String) {
    // The clip carries the label "wfd" and replaces whatever is on the clipboard now.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("wfd", text))
}
