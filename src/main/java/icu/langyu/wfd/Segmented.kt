/*
 * Draws a two-choice toggle as a rounded row of two equal-width buttons, highlighting one
 * according to the register flag. Clicks only invoke the caller's callbacks, so the caller holds
 * the selection and must change register itself.
 */
package icu.langyu.wfd

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Palette

@Composable
fun Segmented(register: Boolean, onLogin: () -> Unit, onRegister: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Page).padding(4.dp)) {
        // Active is the negation of register, so exactly one segment is highlighted at any time.
        SegButton("登录", !register, Modifier.weight(1f), onLogin)
        SegButton("注册", register, Modifier.weight(1f), onRegister)
    }
}

@Composable
private fun SegButton(text: String, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // An inactive segment gets a transparent container so the row's Page background shows through,
    // and zero elevation in every state keeps both segments flat.
    Button(onClick = onClick, shape = RoundedCornerShape(12.dp), modifier = modifier.heightIn(min = 48.dp),
        colors = ButtonDefaults.buttonColors(containerColor = if (active) Accent else Color.Transparent,
            contentColor = if (active) Color(0xFF17152A) else Ink),
        elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp)) { Text(text) }
}
