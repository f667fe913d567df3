package icu.langyu.wfd

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import java.time.Duration
import kotlinx.coroutines.cancel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sign-in jobs through the login and account screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SignInTest {
    /**
     * The flags go to StubServer.start; this pair sets the version its update manifest announces.
     */
    private val standIn = StandInRule("--update-version", "1.0.32")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val model get() = compose.activity.model
    private val server get() = standIn.server

    /**
     * onNode needs exactly one match, so an action fails if two editable fields share the same
     * label.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /** Also runs the main looper, where the replies to models that no screen observes land. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Registers [email] on the stand-in through the app's own API, outside the screen. */
    private fun registered(email: String, password: String = "secret1"): String {
        val api = AccountApi(RuntimeEnvironment.getApplication())
        api.sendCode(email)
        api.register(email, password, password, server.lastCode(email))
        // Logging out again leaves no session behind, so the activity's model is left on the login
        // screen, which is where the tests wait.
        api.logout()
        return password
    }

    private fun logIn(email: String, password: String, remember: Boolean, app: AppModel = model) {
        waitFor { app.screen == Screen.Login && !app.busy }
        // The arguments are the register flag, email, password, confirmation, code and remember,
        // in the order attempt below uses them; confirmation and code stay empty for a login.
        compose.runOnUiThread { app.submit(false, email, password, "", "", remember) }
        waitFor { app.screen == Screen.Home }
    }

    /** A new model in a new process, where AccountApi's in-memory session is gone. */
    private fun restart(old: AppModel = model): AppModel {
        // Cancelling the old scope stops its coroutines, so nothing from the previous model keeps
        // running against the static AccountApi state.
        compose.runOnUiThread { old.viewModelScope.cancel() }
        // Both static fields are looked up by name and set with a null receiver; renaming either
        // in AccountApi makes getDeclaredField throw NoSuchFieldException.
        listOf("transientEmail", "transientToken").forEach { name ->
            AccountApi::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, "")
        }
        // The new model gets the same Application, so any login it restores must come from what
        // was persisted.
        return AppModel(RuntimeEnvironment.getApplication())
    }

    @Test
    fun registerWithTheMailedCode() {
        waitFor { model.screen == Screen.Login }
        // Two nodes read 注册: the first switches the form to registration, and the second, clicked
        // below, submits it.
        compose.onAllNodesWithText("注册")[0].performScrollTo().performClick()
        field("邮箱").performTextInput("new@example.com")
        compose.onNodeWithText("获取验证码").performScrollTo().performClick()
        // codeLeft starts at 60 once the code is sent. Waiting for the server as well means
        // lastCode is no longer null when it is typed.
        waitFor { model.codeLeft == 60 && server.lastCode("new@example.com") != null }
        // Advancing the paused main looper's clock by one second runs one countdown tick, so 60
        // becomes 59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(59, model.codeLeft)
        field("验证码").performTextInput(server.lastCode("new@example.com"))
        field("密码").performTextInput("secret1")
        field("确认密码").performTextInput("secret1")
        compose.onAllNodesWithText("注册")[1].performScrollTo().performClick()
        waitFor { model.screen == Screen.Home }
        assertEquals("new@example.com", model.email)
    }

    @Test
    fun rememberedLoginIsRestoredAndOtherLoginIsNot() {
        val password = registered("keep@example.com")
        logIn("keep@example.com", password, remember = true)
        val restored = restart()
        // The new model shows Loading while it looks for a stored login, so the assertions wait
        // until it has decided.
        waitFor { restored.screen != Screen.Loading }
        assertEquals(Screen.Home, restored.screen)
        assertEquals("keep@example.com", restored.email)

        compose.runOnUiThread { restored.logout() }
        // The same restored model logs in again, this time without remembering, so the next
        // restart must find nothing to restore.
        logIn("keep@example.com", password, remember = false, app = restored)
        val again = restart(restored)
        waitFor { again.screen != Screen.Loading }
        assertEquals(Screen.Login, again.screen)
    }

    @Test
    fun resetPasswordThenLogInWithTheNewOne() {
        registered("reset@example.com")
        waitFor { model.screen == Screen.Login }
        compose.onNodeWithText("忘记密码").performScrollTo().performClick()
        field("邮箱").performTextInput("reset@example.com")
        compose.onNodeWithText("获取验证码").performScrollTo().performClick()
        // A message containing 已发送 shows that the send reply has reached the model, not only the
        // server.
        waitFor { server.lastCode("reset@example.com") != null && model.message.contains("已发送") }
        field("验证码").performTextInput(server.lastCode("reset@example.com"))
        field("新密码").performTextInput("newpass1")
        field("确认新密码").performTextInput("newpass1")
        compose.onNodeWithText("重置密码").performScrollTo().performClick()
        waitFor { model.message.startsWith("密码已重置") }
        compose.onNodeWithText("密码已重置", substring = true).assertExists()
        // Logging in with newpass1 proves that the reset stored the new password.
        logIn("reset@example.com", "newpass1", remember = false)
    }

    @Test
    fun mistakesShowTheirMessageOnTheLoginScreen() {
        val password = registered("wrong@example.com")
        waitFor { model.screen == Screen.Login }
        fun attempt(register: Boolean, address: String, secret: String, code: String): String {
            // Clearing message first means the wait below sees only this attempt's reply, even
            // when it repeats the previous text.
            compose.runOnUiThread { model.message = ""; model.submit(register, address, secret, secret, code, false) }
            waitFor { model.message.isNotBlank() && !model.busy }
            compose.onNodeWithText(model.message).assertExists()
            return model.message
        }
        assertTrue(attempt(false, "wrong@example.com", password + "x", "").isNotBlank())
        // This attempt registers a new address without a verification code.
        assertTrue(attempt(true, "fresh@example.com", "secret1", "").isNotBlank())
        assertTrue(attempt(false, "", "secret1", "").isNotBlank())
        assertEquals(Screen.Login, model.screen)
    }

    @Test
    fun changePasswordAndLogOutFromTheAccountScreen() {
        val password = registered("acct@example.com")
        logIn("acct@example.com", password, remember = true)
        compose.runOnUiThread { model.openAccount() }
        field("当前密码").performTextInput(password)
        field("新密码").performTextInput("changed1")
        field("确认新密码").performTextInput("changed1")
        compose.onNodeWithText("保存密码").performScrollTo().performClick()
        // The toast may already have been taken by the snackbar, so either the model's toast or
        // the text on screen counts.
        waitFor { model.toast == "密码已修改" || compose.onAllNodesWithText("密码已修改").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        // 退出 is pressed after 退出登录 to confirm the logout.
        compose.onNodeWithText("退出").performScrollTo().performClick()
        waitFor { model.screen == Screen.Login && !model.busy }
        // A fresh AccountApi reading the stored state shows that the logout left no session.
        assertFalse(AccountApi(RuntimeEnvironment.getApplication()).hasSession())
        logIn("acct@example.com", "changed1", remember = false)
    }

    @Test
    fun deleteAccountSignsOutAndTheAddressIsGone() {
        val password = registered("gone@example.com")
        logIn("gone@example.com", password, remember = true)
        compose.runOnUiThread { model.openAccount() }
        field("登录密码").performScrollTo().performTextInput(password)
        // The part's heading comes first, then its button.
        compose.onAllNodesWithText("注销账户")[1].performScrollTo().performClick()
        compose.onNodeWithText("注销").performClick()
        waitFor { model.screen == Screen.Login }
        compose.onNodeWithText("账户已注销，所有设备已退出。").assertExists()
        assertFalse(AccountApi(RuntimeEnvironment.getApplication()).hasSession())
        compose.runOnUiThread { model.submit(false, "gone@example.com", password, "", "", false) }
        waitFor { model.message.isNotBlank() }
        assertEquals(Screen.Login, model.screen)
    }

    @Test
    fun liveProfileFollowsPointsAndABanReturnsToLogin() {
        val password = registered("live@example.com")
        logIn("live@example.com", password, remember = true)
        val before = model.points
        // adjustPoints adds a ledger row and bumps the revision, which wakes any waiting /v1/watch
        // long poll. With --watch-wait-ms 300, the poll also returns on its own well inside the 10
        // s wait.
        server.adjustPoints("live@example.com", 7)
        waitFor { model.points == before + 7 }
        assertTrue(model.created.isNotBlank() && model.lastLogin.isNotBlank())
        // A ban bumps the revision too. The watch answer then carries disabled and the reason,
        // which the test expects to find in notice.
        server.ban("live@example.com", "违规使用")
        waitFor { model.screen == Screen.Login }
        assertTrue(model.notice.contains("违规使用"))
    }

    @Test
    fun aRevokedSessionReturnsToLogin() {
        val password = registered("revoked@example.com")
        logIn("revoked@example.com", password, remember = true)
        server.revokeSessions("revoked@example.com")
        // Revoking already wakes a waiting watch, whose token then fails with 登录已失效. The points
        // change bumps the revision as well.
        server.adjustPoints("revoked@example.com", 1)
        waitFor { model.screen == Screen.Login }
        assertTrue(model.notice.contains("登录已失效"))
    }

    @Test
    fun aReplyThatLandsAfterAnAccountSwitchIsDropped() {
        val first = registered("one@example.com")
        val second = registered("two@example.com")
        logIn("one@example.com", first, remember = true)
        model.api.saveFavorite(JSONObject().put("source", "https://one.example/1").put("media_selector", ""), "one@example.com")
        // The reply for the first account can only land after the switch has begun.
        compose.runOnUiThread { model.refreshFavorites(); model.logout() }
        logIn("two@example.com", second, remember = true)
        model.api.saveFavorite(JSONObject().put("source", "https://two.example/2").put("media_selector", ""), "two@example.com")
        compose.runOnUiThread { model.refreshFavorites() }
        waitFor { model.favorites.isNotEmpty() && !model.favoritesLoading }
        // Only the second account's row remains, so the first account's late reply did not
        // overwrite it.
        assertEquals(listOf("https://two.example/2"), model.favorites.map { it.optString("source") })
    }
}
