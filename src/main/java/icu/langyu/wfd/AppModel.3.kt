package icu.langyu.wfd

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    private val api = AccountApi(application)

    fun saveFavorite(kind: String) {
        val current = result ?: return run { toast = "请先解析一个作品" }
        // Account and generation are captured before launching, so a reply that arrives after a
        // sign-out or account switch is dropped by same() instead of landing in the new account's
        // list.
        val account = email
        val epoch = generation
        if (current.pageUrl.isBlank()) {
            toast = "当前作品缺少来源链接，无法收藏"
            return
        }
        viewModelScope.launch {
            try {
                val built = withContext(Dispatchers.IO) {
                    val started = JSONObject(api.request("POST", "/functions/favorites-start", JSONObject().put("pageUrl", current.pageUrl).put("kind", kind).put("title", current.title).put("tags", JSONArray(current.favoriteTags)), account = account))
                    // Favoriting takes two requests: the start call returns a jobId, and the
                    // finish call needs it to return the saved favorite.
                    val finished = JSONObject(api.request("POST", "/functions/favorites-finish", JSONObject().put("jobId", started.optString("jobId")), account = account))
                    finished.optJSONObject("favorite") ?: JSONObject()
                }
                if (same(account, epoch)) {
                    // The new favorite goes first, and any older row with the same id is removed,
                    // so saving again never leaves duplicates.
                    favorites = listOf(built) + favorites.filterNot { it.optString("id") == built.optString("id") }
                    toast = "已加入收藏"
                }
            } catch (e: Exception) {
                if (same(account, epoch)) toast = e.message ?: "收藏失败"
            }
        }
    }

    fun saveFavoriteTags(row: JSONObject, tags: List<String>) {
        val account = email
        val epoch = generation
        // Tags are checked here, before any request: at most 8 tags, each no longer than 16
        // characters.
        if (tags.size > 8 || tags.any { it.length > 16 }) {
            toast = "标签最多 8 个，每个不超过 16 字"
            return
        }
        viewModelScope.launch {
            try {
                val updated = withContext(Dispatchers.IO) {
                    val data = JSONObject(api.request("PATCH", "/functions/favorites-update", JSONObject().put("id", row.optString("id")).put("tags", JSONArray(tags)), account = account))
                    data.optJSONObject("favorite") ?: JSONObject()
                }
                if (same(account, epoch)) {
                    // Only the row whose id matches is replaced; the order of the list is kept.
                    favorites = favorites.map { if (it.optString("id") == updated.optString("id")) updated else it }
                    toast = "标签已保存"
                }
            } catch (e: Exception) {
                if (same(account, epoch)) toast = e.message ?: "标签保存失败"
            }
        }
    }

    fun deleteFavorite(id: String) {
        val account = email
        val epoch = generation
        // A blank id does nothing and shows no toast.
        if (id.isBlank()) return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { api.request("POST", "/functions/favorites-delete", JSONObject().put("id", id), account = account) }
                if (same(account, epoch)) {
                    favorites = favorites.filter { it.optString("id") != id }
                    toast = "收藏已删除"
                }
            } catch (e: Exception) {
                // ifBlank also covers an empty message, not just a null one.
                if (same(account, epoch)) toast = e.message.orEmpty().ifBlank { "删除失败" }
            }
        }
    }

    fun deleteAccount(password: String) {
        if (password.isBlank()) {
            toast = "请输入当前密码"
            return
        }
        val account = email
        val epoch = generation
        viewModelScope.launch {
            busy = true
            try {
                withContext(Dispatchers.IO) { api.request("POST", "/functions/auth-delete", JSONObject().put("password", password), account = account) }
                if (same(account, epoch)) {
                    // The UI is cleared and local account data is removed only if the account is
                    // unchanged; busy is reset in finally either way.
                    clearUi()
                    api.clearLocal()
                    notice = "账户已注销，所有设备已退出。"
                    screen = Screen.Login
                }
            } catch (e: Exception) {
                if (same(account, epoch)) toast = e.message.orEmpty().ifBlank { "注销失败" }
            } finally {
                busy = false
            }
        }
    }

    private fun authOperation(action: suspend () -> Unit) {
        // busy is set before the launch, so a second tap while a call is running is ignored.
        if (busy) return
        busy = true
        viewModelScope.launch { try { action() } catch (e: Exception) { toast = e.message ?: "操作失败" } finally { busy = false } }
    }

    fun sendCode(address: String) {
        // No new code is requested while the countdown is running.
        if (codeLeft > 0) return
        authOperation {
            withContext(Dispatchers.IO) {
                api.request("POST", "/functions/auth-code", JSONObject().put("email", address.trim().lowercase()), authenticated = false)
            }
            message = "验证码已发送，请查收主题为「青松软件」的邮件"
            startCountdown()
        }
    }

    fun sendResetCode(address: String) {
        if (codeLeft > 0) return
        authOperation {
            withContext(Dispatchers.IO) {
                api.request("POST", "/functions/auth-reset-code", JSONObject().put("email", address.trim().lowercase()), authenticated = false)
            }
            message = "验证码已发送，请查收邮箱"
            startCountdown()
        }
    }

    fun resetPassword(address: String, password: String, confirm: String, code: String) {
        authOperation {
            withContext(Dispatchers.IO) {
                // Non-digits are removed from the code, so "12 34-56" is sent as "123456".
                api.request("POST", "/functions/auth-reset", JSONObject().put("email", address.trim().lowercase()).put("password", password).put("confirmPassword", confirm).put("code", code.filter(Char::isDigit)), authenticated = false)
            }
            message = "密码已重置，请使用新密码登录"
            notice = ""
            screen = Screen.Login
        }
    }

    fun submit(register: Boolean, address: String, password: String, confirm: String, code: String, remember: Boolean) {
        authOperation {
            val account = withContext(Dispatchers.IO) {
                api.signIn(register, address.trim().lowercase(), password, confirm, code.filter(Char::isDigit), remember)
            }
            // A new generation makes results of work started for the previous account stale.
            generation++
            email = account
            loadSettings()
            notice = ""
            message = ""
            refreshDownloadTasks()
            refreshProfile()
            // A blank account leaves the screen as it is.
            if (email.isNotBlank()) {
                screen = Screen.Home
                watch()
                pendingParseCount = ParseRecoveryStore(getApplication(), email).list().size
            }
        }
    }
}
