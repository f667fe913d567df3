/*
 * Shared Compose form pieces in the app's dark palette: single-line text fields, notices, chips,
 * cards, headings, choice rows and switches. Both text fields here take their outlined colours
 * from fieldColors, so changing that one function restyles them together; Field also picks its
 * keyboard from the secret flag and the label. Each control shows only the value it is given and
 * reports edits through a callback, leaving the caller to hold the state.
 */
package icu.langyu.wfd

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Unfocused border colour of the text fields; focus switches the border to Accent.
 */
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
    // The text shown is always the value passed in, so typing changes nothing unless onChange
    // writes back into the caller's state.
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

/**
 * Focused and unfocused containers share one colour, so only the border and label tint change with
 * focus.
 */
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
    // Danger picks red text on dark red, otherwise green text on dark green.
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
    // Clip, background and border share the same 20 dp corner so the outline follows the rounded
    // fill, and padding comes last so the text sits inside the border.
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

@Composable
fun AppCard(content: @Composable () -> Unit) =
    Surface(Modifier.fillMaxWidth(), shape = CardShape, color = Color(0xFF121C2D), content = content)

@Composable
fun SectionHeading(title: String, subtitle: String = "") = Column {
    Text(title, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    // A blank subtitle, such as the default, draws no second line.
    if (subtitle.isNotBlank()) Text(subtitle, color = Muted, fontSize = 13.sp)
}

/** A labelled row of choices; [options] pairs each value with its display text. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChoiceField(label: String, value: String, options: List<Pair<String, String>>, onChange: (String) -> Unit) = Column {
    Text(label, color = Muted, fontSize = 13.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected when its option equals value, so with no match none is selected;
        // tapping reports that option even when it is already selected.
        options.forEach { (option, text) -> FilterChip(option == value, { onChange(option) }, { Text(text) }) }
    }
}

/** A yyyy-MM-dd text field; checking the date is left to the caller. */
@Composable
fun DateField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) =
    OutlinedTextField(value, onChange, modifier, label = { Text(label) }, placeholder = { Text("yyyy-MM-dd") }, singleLine = true, colors = fieldColors())

@Composable
fun SettingToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the label all leftover width, which pushes the switch to the right
        // edge.
        Text(label, color = Ink, modifier = Modifier.weight(1f))
        Switch(checked, onChange)
    }
