package icu.langyu.wfd

import android.app.Application
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class AppModel(application: Application) : AndroidViewModel(application) {
    private var checkingUpdate = false
    private var updateTick = 0L
    private var watchJob: Job? = null

    /** Polls the live profile of the current account until it changes, is signed out or is banned. */
    private fun watch() {
        // Only one poller may run, so each call replaces the previous one.
        watchJob?.cancel()
        val account = email
        val epoch = generation
        watchJob = viewModelScope.launch {
            // Each request passes the revision from the previous reply; the first request sends
            // -1.
            var revision = -1
            // The loop lives only while the email and generation captured at launch still match.
            while (isActive && same(account, epoch)) {
                try {
                    val live = withContext(Dispatchers.IO) { liveProfile(revision) }
                    // The account or generation may change while the request runs, so this check
                    // keeps a stale reply from overwriting the new session's fields.
                    if (!same(account, epoch)) break
                    revision = live.revision
                    points = live.profile.points
                    created = live.profile.created
                    lastLogin = live.profile.lastLogin
                    if (live.profile.disabled) {
                        banned(live.profile.banReason.ifBlank { "账户已封禁" })
                        break
                    }
                } catch (ex: ApiException) {
                    if (!same(account, epoch)) break
                    val message = ex.message.orEmpty()
                    if ("封禁" in message || "登录已失效" in message || "找不到这个账户" in message) {
                        banned(message)
                        break
                    }
                    // Other failures are retried after a short pause.
                    delay(3000)
                }
            }
        }
    }

    fun openAccount() {
        screen = Screen.Account
        viewModelScope.launch { refreshProfile() }
        refreshTransactions()
    }

    fun openQueue() {
        refreshDownloadTasks()
        screen = Screen.Queue
    }
    fun closeAccount() { screen = Screen.Home }
    fun clearToast() { toast = "" }
    fun dismissUpdate() { update = null }

    fun needsStoragePermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    private fun mb(bytes: Long): String = String.format(Locale.US, "%.1f", bytes / 1_048_576.0)

    internal fun reportUpdate(done: Long, total: Long) {
        val now = SystemClock.elapsedRealtime()
        // Updates are throttled to one per 120 ms, but the final call (done >= total) always
        // passes. For example, mb(5_242_880) gives "5.0".
        if (now - updateTick < 120 && done < total) return
        updateTick = now
        viewModelScope.launch {
            // Progress that arrives after the install finished or failed is dropped.
            if (!updating) return@launch
            // A total of zero or less reports -1 instead of dividing by it.
            updateProgress = if (total > 0) done.toFloat() / total else -1f
            updateLabel = "${mb(done)} / ${mb(total)} MB"
        }
    }

    fun checkUpdate() {
        if (checkingUpdate || updating) return
        checkingUpdate = true
        updateCheckLabel = "正在验证更新清单签名…"
        viewModelScope.launch {
            try {
                val checked = withContext(Dispatchers.IO) { nextUpdate() }
                // An update offer already on screen is kept.
                if (checked != null && update == null) update = checked
                updateCheckLabel =
                    if (checked == null) "清单验签通过，当前为最新版本"
                    else "清单签名已验证，发现 ${checked.version}"
            } catch (ex: Exception) {
                updateCheckLabel = "更新检查失败，未接受未验证清单：${Diagnostics.redact(ex.message.orEmpty())}"
            } finally {
                // The guard is cleared on failure as well, so the check can be retried.
                checkingUpdate = false
            }
        }
    }

    fun installUpdate() {
        val checked = update ?: return
        if (updating) return
        if (wifiOnly && !NetworkPolicy.unmetered(getApplication())) {
            toast = "更新遵循仅不计量网络设置，请连接后重试"
            return
        }
        updating = true
        updateLabel = "下载后将校验大小、SHA-256、包名、递增版本和应用签名"
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { installFile(checked) }
                UpdateClient.install(getApplication(), file, checked)
            } catch (ex: Exception) {
                toast = ex.message.orEmpty().ifBlank { "更新校验或下载失败" }
                updateLabel = toast
            } finally {
                updating = false
            }
        }
    }

}
