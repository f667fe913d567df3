/*
 * Renders the whole JSON row as monospace text, pretty-printed by toString(2) with two-space
 * indentation, inside a composable caller.
 */
package icu.langyu.wfd

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import org.json.JSONObject

internal class RequestDetailText(
    private val row: JSONObject,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = row.toString(2),
            fontFamily = FontFamily.Monospace,
        )
    }
}
