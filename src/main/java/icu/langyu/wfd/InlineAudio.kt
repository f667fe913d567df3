/*
 * Shows a row with a title and a toggle button that plays a remote audio clip through one
 * MediaPlayer per url. Each tap pauses, resumes or starts a fresh asynchronous load, and the
 * player's listeners update the playing state that sets the button label. The player is released
 * when the url changes or the row leaves composition.
 */
package icu.langyu.wfd

import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp


// Inline player for a remote audio clip, with a play/pause button.
@Composable
fun InlineAudio(url: String, referer: String, title: String) {
    val context = LocalContext.current
    // Keyed on url, so a new url starts in the not-playing state.
    val playing = remember(url) { mutableStateOf(false) }
    // A new player is made for each url; the effect below releases the old one, so only one player
    // per row stays alive.
    val player = remember(url) { MediaPlayer() }
    DisposableEffect(url) {
        onDispose {
            player.release()
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(12.dp)).background(Soft).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A blank title falls back to a fixed label.
        Text(title.ifBlank { "音频" }, color = Ink, modifier = Modifier.weight(1f))
        TextButton(
            onClick = {
                if (playing.value) {
                    player.pause()
                    playing.value = false
                } else if (player.currentPosition > 0) {
                    player.start()
                    playing.value = true
                } else {
                    // reset() returns the player to idle, so a tap during preparation or after a failed
                    // one starts over. The Referer and User-Agent headers go with the request for the clip.
                    player.reset()
                    player.setDataSource(context, Uri.parse(url), mapOf("Referer" to referer, "User-Agent" to "Mozilla/5.0"))
                    player.setOnPreparedListener {
                        it.start()
                        playing.value = true
                    }
                    // At the clip's end the button shows 播放 again.
                    player.setOnCompletionListener { playing.value = false }
                    // Returns at once, so playing stays false until the prepared listener starts
                    // playback.
                    player.prepareAsync()
                }
            }
        ) {
            // The label changes with playing, which is set by the branches and listeners above.
            Text(if (playing.value) "暂停" else "播放")
        }
    }
}
