/*
 * Renders the account form in one of three modes, login, registration and password reset, chosen
 * by two local flags. resetMode is checked before register, so it overrides it. Typed inputs live
 * in remembered state inside this composable. Busy state, the code countdown, notices and result
 * messages are read from the AppModel, and actions go back through its sendCode, sendResetCode,
 * submit and resetPassword calls. The model's message decides how notices are styled, and a
 * message starting with the password-reset text sends the form back to login. Leaving registration
 * or reset clears the secret fields but keeps the email.
 */
package icu.langyu.wfd

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Container color of the form card that sits below the gradient header.
 */
private val CardBg = Color(0xFF121C2D)

@Composable
fun LoginScreen(model: AppModel) {
    // Selects the registration form, but only while resetMode is false, because the reset branch
    // is checked first.
    val register = remember { mutableStateOf(false) }
    // Shared by all three modes and never cleared here, so the typed email carries over on every
    // mode switch.
    val address = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // One code field backs both registration and reset; it is cleared on back, when entering reset
    // mode and after a successful reset, but not when switching tabs.
    val code = remember { mutableStateOf("") }
    val resetMode = remember { mutableStateOf(false) }
    // Defaults to checked, and its value is passed to submit for registration too, even though the
    // checkbox is shown only in login mode.
    val rememberMe = remember { mutableStateOf(true) }

    // Back is intercepted only in reset or registration mode; in plain login mode the press falls
    // through to the next enabled back handler or the system.
    BackHandler(enabled = resetMode.value || register.value) {
        resetMode.value = false
        register.value = false
        password.value = ""
        confirm.value = ""
        code.value = ""
        // Clearing the model message drops the abandoned flow's notice so it does not reappear on
        // the login form.
        model.message = ""
    }

    // Recomputed on every recomposition: a message containing the "sent" text is shown as a plain
    // notice instead of an error in both form branches below.
    val sent = model.message.contains("已发送")

    // Keyed on the message, so the effect restarts whenever the message changes and acts only when
    // it starts with the password-reset text; the message is not cleared, so that notice stays
    // visible on the login form that follows.
    LaunchedEffect(model.message) {
        if (model.message.startsWith("密码已重置")) {
            resetMode.value = false
            register.value = false
            password.value = ""
            confirm.value = ""
            code.value = ""
        }
    }

    // The whole screen scrolls, so a form taller than the display, such as registration, can still
    // be reached.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // statusBarsPadding comes after background, so the gradient fills the area under the
        // status bar while the text starts below it.
        Box(
            modifier = Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xFF263655), Color(0xFF33284E))))
                .statusBarsPadding()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("示例团队", color = Glow, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("无水印下载助手", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("v${model.appVersion}  ·  只支持抖音、快手和 X", color = Color(0xFFE0E7FF), fontSize = 14.sp)
                Spacer(Modifier.height(16.dp))
                Text(
                    "验证码发到你的邮箱\n请查收主题为「示例团队」的邮件",
                    color = Color(0xFFC7D2FE),
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
            }
        }

        Card(
            modifier = Modifier.padding(horizontal = 16.dp).padding(top = 16.dp),
            shape = CardShape,
            colors = CardDefaults.cardColors(containerColor = CardBg),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A non-blank model notice is always shown first in the card as a danger notice,
                // whatever the mode.
                if (model.notice.isNotBlank()) Notice(model.notice, danger = true)

                val isRegister = register.value
                // Either tab also leaves reset mode, so tapping one returns the card to login or
                // registration; typed passwords and the code are kept on this path.
                Segmented(
                    isRegister,
                    { resetMode.value = false; register.value = false },
                    { resetMode.value = false; register.value = true }
                )

                // The reset branch replaces the whole login and registration form, including the
                // remember-me option.
                if (resetMode.value) {
                    Field(address.value, { address.value = it }, "邮箱", "用于找回密码")
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box(modifier = Modifier.weight(1f)) {
                            Field(
                                value = code.value,
                                onChange = { code.value = it },
                                label = "验证码",
                                placeholder = "6 位数字",
                                keyboard = KeyboardType.Number
                            )
                        }
                        // Enabled only when the countdown is zero and no request is running; with
                        // codeLeft at 42 the button is disabled and shows "42s".
                        Button(
                            onClick = { model.sendResetCode(address.value) },
                            enabled = model.codeLeft == 0 && !model.busy,
                            modifier = Modifier.padding(top = 8.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Soft, contentColor = Accent)
                        ) { Text(if (model.codeLeft > 0) "${model.codeLeft}s" else "获取验证码") }
                    }
                    Field(password.value, { password.value = it }, "新密码", "6 到 32 位", secret = true)
                    Field(confirm.value, { confirm.value = it }, "确认新密码", "再输入一次", secret = true)
                    // 已发送类的提示不按错误显示
                    if (model.message.isNotBlank()) Notice(model.message, danger = !sent)
                    // Raw field values are passed on as typed; this screen itself checks neither
                    // length, match nor code format.
                    Button(
                        onClick = {
                            model.resetPassword(address.value, password.value, confirm.value, code.value)
                        },
                        enabled = !model.busy,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Accent)
                    ) { Text(if (model.busy) "处理中…" else "重置密码") }
                    // Returns to login without clearing the typed password or code, unlike the
                    // back handler and the reset-success effect.
                    TextButton(onClick = { resetMode.value = false; model.message = "" }) { Text("返回登录", color = Accent) }
                } else {
                    // Login and registration share this branch; isRegister only adds the code row
                    // and the confirm field.
                    Field(address.value, { address.value = it }, "邮箱", "例如 name@mail.example 或 name2@inbox.example")
                    if (isRegister) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Box(modifier = Modifier.weight(1f)) {
                                Field(
                                    value = code.value,
                                    onChange = { code.value = it },
                                    label = "验证码",
                                    placeholder = "6 位数字",
                                    keyboard = KeyboardType.Number
                                )
                            }
                            // Same countdown and busy gate as the reset code button, but the
                            // request goes through sendCode instead of sendResetCode.
                            Button(
                                onClick = {
                                    model.sendCode(address.value)
                                },
                                enabled = model.codeLeft == 0 && !model.busy,
                                modifier = Modifier.padding(top = 8.dp),
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Soft, contentColor = Accent)
                            ) { Text(if (model.codeLeft > 0) "${model.codeLeft}s" else "获取验证码") }
                        }
                    }
                    Field(password.value, { password.value = it }, "密码", "6 到 32 位", secret = true)
                    if (isRegister) {
                        Field(
                            value = confirm.value,
                            onChange = { confirm.value = it },
                            label = "确认密码",
                            placeholder = "再输入一次密码",
                            secret = true
                        )
                    } else {
                        // The keep-logged-in option exists only in login mode.
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            Checkbox(
                                checked = rememberMe.value,
                                onCheckedChange = { rememberMe.value = it },
                                colors = CheckboxDefaults.colors(checkedColor = Accent)
                            )
                            Text("在这台手机上保持登录", color = Ink, fontSize = 14.sp)
                        }
                    }
                    // 已发送类的提示不按错误显示
                    if (model.message.isNotBlank()) Notice(model.message, danger = !sent)
                    // Reads register.value at click time rather than the isRegister captured
                    // during composition, which selects the same branch unless the flag changed in
                    // between.
                    Button(
                        onClick = {
                            if (register.value) {
                                model.submit(true, address.value, password.value, confirm.value, code.value, rememberMe.value)
                            } else {
                                // Login sends empty confirm and code strings, so values typed
                                // earlier in registration mode are not submitted.
                                model.submit(false, address.value, password.value, "", "", rememberMe.value)
                            }
                        },
                        enabled = !model.busy,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Accent)
                    ) { Text(if (model.busy) "处理中…" else if (register.value) "注册" else "登录") }
                    // The forgot-password link appears only in login mode; it clears the secrets
                    // and message but keeps the email for the reset form.
                    if (!register.value) {
                        TextButton(
                            onClick = {
                                resetMode.value = true
                                password.value = ""
                                confirm.value = ""
                                code.value = ""
                                model.message = ""
                            }
                        ) { Text("忘记密码", color = Accent) }
                    }
                }
            }
        }

        // Bottom gap so the last button does not sit flush against the end of the scrollable area.
        Spacer(Modifier.height(24.dp))
    }
}
