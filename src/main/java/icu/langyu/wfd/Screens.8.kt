package icu.langyu.wfd

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Line = Color(0xFF394A62)

@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    placeholder: String,
    keyboard: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            // Fields labelled as e-mail get the e-mail keyboard
            keyboardType = when {
                // A secret field always gets the password keyboard, even when its label mentions
                // e-mail or a caller passes its own keyboard type.
                secret -> KeyboardType.Password
                // The label match overrides the keyboard argument, so a caller cannot request a
                // different keyboard for such a field.
                label.contains("邮箱") -> KeyboardType.Email
                else -> keyboard
            },
        ),
        shape = RoundedCornerShape(14.dp),
        colors = fieldColors(),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Ink,
    unfocusedTextColor = Ink,
    focusedBorderColor = Accent,
    unfocusedBorderColor = Line,
    focusedLabelColor = Glow,
    unfocusedLabelColor = Muted,
    cursorColor = Accent,
    focusedContainerColor = Color(0xFF0E0E16),
    unfocusedContainerColor = Color(0xFF0E0E16),
)

@Composable
fun Notice(text: String, danger: Boolean) {
    // These are Long ARGB literals with full alpha, so the Color(Long) overload is used.
    val fg = if (danger) 0xFFFCA5A5 else 0xFF34D399
    val bg = if (danger) 0xFF3B1219 else 0xFF052E24
    Text(
        text = text,
        color = Color(fg),
        fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(bg))
            .padding(12.dp),
    )
}

@Composable
fun Chip(text: String) {
    Text(
        text = text,
        color = Accent,
        fontSize = 12.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Soft)
            .border(1.dp, Color(0xFF6D28D9), RoundedCornerShape(20.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
