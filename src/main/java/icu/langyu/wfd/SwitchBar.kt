/*
 * Draws a bottom navigation bar of three equal-width tabs on a dark strip, padded clear of the
 * system navigation bar. The caller passes flags for the first two pages, and each tab forwards
 * its click to its own callback through a selectable with the Tab role inside a selectable group.
 */
package icu.langyu.wfd

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Background of a selected and an unselected tab.

@Composable
fun SwitchBar(home: Boolean, downloads: Boolean, onHome: () -> Unit, onDownloads: () -> Unit, onAccount: () -> Unit) = Row(
    Modifier
        .fillMaxWidth()
        .background(Color(0xFF101827))
        .navigationBarsPadding()
        .padding(horizontal = 12.dp, vertical = 8.dp)
        .height(56.dp)
        .selectableGroup(),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
) {
    // Each weight(1f) splits the leftover width evenly: on a 360dp screen, 360 minus 24dp padding
    // minus 16dp of gaps leaves 320dp, about 106.7dp per tab.
    SwitchTab("首页", home, Modifier.weight(1f), onHome)
    SwitchTab("下载", downloads, Modifier.weight(1f), onDownloads)
    // The account tab has no flag and is selected only when both flags are false.
    SwitchTab("账户", !home && !downloads, Modifier.weight(1f), onAccount)
}

/**
 * Clipping comes before background, so the fill follows the 14dp corners. Selection switches both
 * the background (Accent or Soft) and the text colour.
 */
@Composable
private fun SwitchTab(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) = Box(
    modifier
        .fillMaxHeight()
        .clip(RoundedCornerShape(14.dp))
        .background(if (selected) Accent else Soft)
        .selectable(selected, onClick = onClick, role = Role.Tab)
        .semantics(mergeDescendants = false) { contentDescription = "$text 导航" },
    contentAlignment = Alignment.Center,
) { Text(text, color = if (selected) Color(0xFF17152A) else Color(0xFFBFCBE0), fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
