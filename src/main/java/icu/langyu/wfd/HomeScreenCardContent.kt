/*
 * Renders the home screen's link-entry card inside the caller's column, with a heading, a note on
 * supported links, a multi-line field and two buttons. The field shows the link argument and
 * writes each edit to model.draft, so typed text appears only when the caller passes draft back in
 * as link. Clearing resets draft, result and message. Parsing sends model.draft to model.parse and
 * is disabled while model.busy is true.
 */
package icu.langyu.wfd

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.HomeScreenCardContent(link: String, model: AppModel, context: Context) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("粘贴分享链接", color = Ink, fontWeight = FontWeight.SemiBold)
        Text(
            text = "支持抖音作品、快手和 X 帖子；不支持主页链接。",
            color = Muted,
            fontSize = 13.sp
        )
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFF29264A),
            content = {}
        )
        // Controlled field: its text comes only from link, never from its own state.
        OutlinedTextField(
            value = link,
            onValueChange = { input ->
                model.draft = input
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {},
            minLines = 3,
            shape = RoundedCornerShape(16.dp),
            colors = fieldColors()
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Resetting result to null and message to empty also removes output left from an
            // earlier parse.
            Button(
                onClick = {
                    model.draft = ""
                    model.result = null
                    model.message = ""
                },
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Soft,
                    contentColor = Accent
                ),
                content = { Text("清空") }
            )
            Button(
                onClick = {
                    model.parse(model.draft)
                },
                modifier = Modifier.weight(1.4f).height(48.dp),
                enabled = !model.busy,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Accent),
                content = { buttonLabel(model) }
            )
        }
    }
}

@Composable
private fun buttonLabel(model: AppModel) {
    Text(if (model.busy) "解析中…" else "解析")
}
