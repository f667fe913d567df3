/*
 * Embeds a looping network video in Compose, with a scrub slider and an elapsed/total readout
 * underneath. The AndroidView factory stores the created VideoView in a one-slot array, and
 * onRelease clears it; both the polling coroutine and the slider reach the player only through
 * that slot. While the user drags, a seeking flag stops the poll from overwriting the slider, and
 * the seek itself is sent once, on release.
 */
package icu.langyu.wfd

import android.widget.VideoView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.isActive


/** A plain android.widget.VideoView in a composable, with a seek slider and a
 *  time readout below it, and Referer/User-Agent passed to the request. */
@Composable
fun InlineVideo(url: String, referer: String) {
    // Plain holder for the current view; writing it does not trigger recomposition.
    val holder = remember(url) { arrayOfNulls<VideoView>(1) }
    // Fraction of the duration played, from 0 to 1, shared by the poll and the slider.
    var progress by remember(url) { mutableStateOf(0f) }
    // True from the first drag event until release; it pauses the poll's updates.
    var seeking by remember(url) { mutableStateOf(false) }
    var nowMs by remember(url) { mutableStateOf(0) }
    // Stays 0 until the poll first sees a positive duration.
    var totalMs by remember(url) { mutableStateOf(0) }

    // Poll the player for the progress bar while the user is not dragging.
    LaunchedEffect(url) {
        while (isActive) {
            val v = holder[0]
            val dur = v?.duration ?: 0
            val pos = v?.currentPosition ?: 0
            // The dur > 0 check skips updates before the player reports a duration, and it also
            // avoids dividing by zero.
            if (!seeking && dur > 0) {
                totalMs = dur
                nowMs = pos
                // For example, pos 30000 and dur 120000 give 0.25.
                progress = (pos.toFloat() / dur).coerceIn(0f, 1f)
            }
            // Polls about four times a second; the delay also lets cancellation end the loop when
            // the effect leaves.
            kotlinx.coroutines.delay(250)
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        AndroidView(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp)),
            factory = { context ->
                VideoView(context).apply {
                    // The header map goes along with the URI to the player's request.
                    setVideoURI(
                        android.net.Uri.parse(url),
                        mapOf("Referer" to referer, "User-Agent" to "Mozilla/5.0"),
                    )
                    // Playback starts and loops automatically once the player is prepared.
                    setOnPreparedListener { mp ->
                        mp.isLooping = true
                        start()
                    }
                    // Publishes the view so the poll and the slider can reach it.
                    holder[0] = this
                }
            },
            onRelease = { v ->
                v.stopPlayback()
                holder[0] = null
            },
        )
        // During a drag, the readout follows the thumb: with dur 120000 and p 0.5, nowMs becomes
        // 60000.
        Slider(
            value = progress,
            onValueChange = { p ->
                // Drag previews the position; the seek commits on release.
                seeking = true
                progress = p
                val v = holder[0]
                val dur = v?.duration ?: 0
                if (dur > 0) nowMs = (dur * p).toInt()
            },
            onValueChangeFinished = {
                val v = holder[0]
                val dur = v?.duration ?: 0
                if (v != null && dur > 0) v.seekTo((progress * dur).toInt())
                seeking = false
            },
            colors = SliderDefaults.colors(thumbColor = Accent, activeTrackColor = Accent),
        )
        // Shows the elapsed and total milliseconds, each passed through clock.
        Text(
            "${clock(nowMs)} / ${clock(totalMs)}",
            color = Muted,
            fontSize = 12.sp,
        )
    }
}
