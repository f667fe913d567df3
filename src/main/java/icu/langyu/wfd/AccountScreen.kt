/*
 * Renders the signed-in user's account page from an AppModel: a gradient header with email and
 * points, then cards for account details, the ledger, tools, favorites, password change and
 * account deletion, and a logout button at the end. Only the typed passwords and two confirmation
 * flags live in local Compose state; everything else is read from the model, and every action goes
 * through a model method. Logout and deletion take two steps: the button only sets a flag, the
 * flag shows an AppPage, and only that page's confirm button calls logout or deleteAccount.
 */
package icu.langyu.wfd

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp


/**
 * The model is read directly on each recomposition, so email, points, created, lastLogin and busy
 * always show their current values without being copied into local state.
 */
@Composable
fun AccountScreen(model: AppModel) {
    // Keyed on model.email, so switching accounts resets all six values and typed passwords never
    // carry over to another account.
    var oldPassword by remember(model.email) { mutableStateOf("") }
    var newPassword by remember(model.email) { mutableStateOf("") }
    var confirm by remember(model.email) { mutableStateOf("") }
    var confirmLogout by remember(model.email) { mutableStateOf(false) }
    var deletePassword by remember(model.email) { mutableStateOf("") }
    var confirmDelete by remember(model.email) { mutableStateOf(false) }
    // The scroll modifier is on the outermost column, so the header scrolls away together with the
    // cards rather than staying pinned.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The gradient is applied before statusBarsPadding, so it fills the area under the status
        // bar while the text inside is pushed below it.
        Column(
            Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Color(0xFF263655), Color(0xFF33284E)))).statusBarsPadding().padding(20.dp)
        ) {
            Text("示例团队", color = Glow, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text("账户中心", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(model.email, color = Color(0xFFE0E7FF), fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            Surface(shape = RoundedCornerShape(18.dp), color = Color(0x22FFFFFF)) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text("当前积分", color = Color(0xFFC7D2FE), fontSize = 12.sp)
                    // Points are shown with plain toString and no digit grouping, so 12000 appears
                    // as "12000".
                    Text(model.points.toString(), color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppCard {
                Column(
                    Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    SectionHeading("账户信息")
                    // ifBlank swaps an empty or whitespace-only value for a placeholder, so the
                    // row never shows an empty value; the next line does the same with a different
                    // placeholder text.
                    InfoLine("注册时间", model.created.ifBlank { "—" })
                    InfoLine("最近登录", model.lastLogin.ifBlank { "尚未登录" })
                }
            }

            // These three panels take the whole model and build their own cards, so this screen
            // passes them no local state.
            TransactionLedger(model)

            AccountTools(model)

            FavoritesPanel(model)

            AppCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("修改密码", color = Ink, fontWeight = FontWeight.SemiBold)
                    Field(
                        oldPassword,
                        { oldPassword = it },
                        "当前密码",
                        "",
                        secret = true
                    )
                    Field(
                        newPassword,
                        { newPassword = it },
                        "新密码",
                        "6 到 32 位",
                        secret = true
                    )
                    Field(confirm, { confirm = it }, "确认新密码", "再输入一次", secret = true)
                    // Checking the three fields is left to changePassword. Nothing here clears
                    // the fields after a save.
                    Button(
                        onClick = { model.changePassword(oldPassword, newPassword, confirm) },
                        Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Accent)
                    ) { Text("保存密码") }
                }
            }
            AppCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("注销账户", color = Ink, fontWeight = FontWeight.SemiBold)
                    // The typed password stays in local state until the deletion dialog is
                    // confirmed. It is read only when that confirm button runs, so whatever the
                    // field holds at that moment is sent.
                    Field(deletePassword, { deletePassword = it }, "登录密码", "注销前输入当前密码", secret = true)
                    // Like logout, the button only opens the confirmation; deleteAccount checks the password.
                    Button(
                        onClick = { confirmDelete = true },
                        Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !model.busy,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6B293A), contentColor = Color(0xFFFFD9DE))
                    ) { Text("注销账户") }
                }
            }
            // Like the deletion button, this one is disabled while model.busy is true. It sits
            // outside any card, directly in the padded column.
            Button(
                onClick = { confirmLogout = true },
                Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !model.busy,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6B293A), contentColor = Color(0xFFFFD9DE))
            ) { Text("退出登录") }
            Spacer(Modifier.height(12.dp))
        }
    }
    // Both dialogs are drawn after the scrolling column and only while their flag is true.
    // Dismissing, cancelling and confirming all set the flag back to false, so each dialog closes
    // on any of the three.
    if (confirmLogout) AppPage(
        onDismiss = { confirmLogout = false },
        title = { Text("退出登录") },
        content = { Text("退出后会停止通知监听并清空本机登录状态。") },
        confirm = {
            TextButton(onClick = {
                confirmLogout = false
                model.logout()
            }) { Text("退出") }
        },
        dismiss = { TextButton(onClick = { confirmLogout = false }) { Text("取消") } }
    )
    // On confirm, the flag is cleared before deleteAccount is called, so the dialog closes on that
    // click whatever the call then does. deletePassword itself is not cleared here and only resets
    // when model.email changes.
    if (confirmDelete) AppPage(
        onDismiss = { confirmDelete = false },
        title = { Text("注销账户") },
        content = { Text("注销后账户将被删除，所有设备退出登录，且无法恢复。") },
        confirm = {
            TextButton(onClick = {
                confirmDelete = false
                model.deleteAccount(deletePassword)
            }) { Text("注销") }
        },
        dismiss = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } }
    )
}
