/*
 * Small Compose building blocks for a download screen: a rounded progress bar that switches
 * between indeterminate and fixed progress, a flat tinted button, a label/value row, and a mapper
 * from platform strings to display names.
 */
package icu.langyu.wfd

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp


// 下载进度条：负进度显示不定进度动画，否则显示限制在 0..1 的确定进度。
@Composable fun DownloadBar(
    progress: Float,
    modifier: Modifier = Modifier,
) {
    // Both branches share this modifier; the 4dp corner radius is half the 8dp height, so the bar
    // ends are fully round.
    val trackMod = modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp))
    // Any negative value, such as -1f, means progress is unknown and shows the looping animation.
    if (progress < 0f) {
        LinearProgressIndicator(
            modifier = trackMod,
            color = Accent,
            trackColor = Color(0xFF2A2438),
            strokeCap = StrokeCap.Round,
        )
    } else {
        // Out-of-range values are clamped rather than rejected, so 1.5f draws a full bar.
        LinearProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = trackMod,
            color = Accent,
            trackColor = Color(0xFF2A2438),
            strokeCap = StrokeCap.Round,
        )
    }
}

// 浅底按钮，文字用 Accent 色，无阴影。宽度由调用方的 modifier 决定。
@Composable fun SoftButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The 48dp minimum keeps the button tall enough even with 13sp text.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Soft, contentColor = Accent),
        elevation = ButtonDefaults.buttonElevation(0.dp),
    ) {
        Text(text, fontSize = 13.sp)
    }
}

@Composable fun InfoLine(label: String, value: String) {
    // SpaceBetween pushes the label to the left edge and the value to the right.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Muted, fontSize = 14.sp)
        Text(value, color = Ink, fontSize = 14.sp)
    }
}

private fun Modifier.offsetUp(): Modifier = offset(y = (-28).dp)

/** 平台标签的友好名，未识别则原样或给默认。 */
fun platformLabel(platform: String): String = when {
    // Checks run in order and the first match wins; the lowercase step only helps the Latin
    // keywords, so "Douyin_Share" maps to 抖音.
    platform.lowercase().contains("douyin") || platform.contains("抖音") -> "抖音"
    platform.lowercase().contains("kuaishou") || platform.contains("快手") || platform.lowercase().contains("kwai") -> "快手"
    platform.lowercase().contains("twitter") -> "X"
    // Only reached when no keyword matched; an empty or all-space input becomes the default, while
    // something like "bilibili" is returned unchanged.
    platform.isBlank() -> "解析结果"
    else -> platform
}
