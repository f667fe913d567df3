package icu.langyu.wfd

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    var wifiOnly by mutableStateOf(true)
    var namingTemplate by mutableStateOf("[{official_id}] {theme} - {song_name}")
    var makeFolders by mutableStateOf(true)

    var transactions by mutableStateOf<List<JSONObject>>(emptyList())
    var transactionTotal by mutableStateOf(0)
    var transactionsLoading by mutableStateOf(false)
    var transactionError by mutableStateOf("")
    private var transactionFrom: Long? = null
    private var transactionTo: Long? = null
    private var transactionReason = ""
    private var transactionRequest = ""

    fun filterTransactions(from: String, to: String, reason: String, request: String) {
        val start = DateRange.millis(from)
        val end = DateRange.millis(to)
        // A blank date leaves that side open (null). Only non-blank text that fails to parse, or a
        // start after the end, is rejected.
        if (from.isNotBlank() && start == null || to.isNotBlank() && end == null || (start != null && end != null && start > end)) {
            toast = "请填写有效账单日期范围"
        } else if (!transactionsLoading) {
            transactionFrom = start?.div(1000)
            // Makes the end bound inclusive in seconds: one second before DateRange.nextDay(end).
            // If end is 86_400_000 ms and nextDay returns 172_800_000, the bound is 172_799.
            transactionTo = end?.let { DateRange.nextDay(it) / 1000 - 1 }
            transactionReason = reason; transactionRequest = request.trim(); refreshTransactions()
        }
    }

    var appVersion by mutableStateOf(BuildConfig.VERSION_NAME)
    var announcement by mutableStateOf("")
    var serviceBlock by mutableStateOf("")
    var favorites by mutableStateOf<List<JSONObject>>(emptyList())
    var favoriteTags by mutableStateOf<List<Pair<String, Int>>>(emptyList())
    var favoritesLoading by mutableStateOf(false)
    var update by mutableStateOf<UpdateInfo?>(null)
    var updating by mutableStateOf(false)
    var updateProgress by mutableStateOf(0f)
    var updateLabel by mutableStateOf("")
    var updateCheckLabel by mutableStateOf("检查新版本")

    /** True while a response started for [account] at [epoch] still belongs to the signed-in session. */
    private fun same(account: String, epoch: Int) = email.isNotBlank() && AccountKeys.normalize(email) == AccountKeys.normalize(account) && epoch == generation

    fun refreshConfig() {
        viewModelScope.launch {
            // A null config keeps the previous banners unchanged.
            val data = withContext(Dispatchers.IO) { loadConfig() } ?: return@launch
            val maintenance = data.optJSONObject("maintenance")
            val minimum = data.optJSONObject("min_version")?.optString("android").orEmpty()
            // Maintenance takes precedence over the minimum-version check.
            serviceBlock = when {
                maintenance?.optBoolean("enabled") == true -> maintenance.optString("message").ifBlank { "系统维护中，请稍后再试。" }
                minimum.isNotBlank() && compareVersion(appVersion, minimum) < 0 -> "当前安卓版本 $appVersion 低于最低支持版本 $minimum，请更新后再使用。"
                else -> ""
            }
            val notice = data.optJSONObject("announcement")
            announcement = if (notice != null && notice.optBoolean("enabled")) notice.optString("text").trim() else ""
        }
    }

    private fun compareVersion(left: String, right: String): Int {
        val l = left.split(".").map { it.toIntOrNull() ?: 0 }
        val r = right.split(".").map { it.toIntOrNull() ?: 0 }
        repeat(3) { i -> val a = l.getOrElse(i) { 0 }; val b = r.getOrElse(i) { 0 }; if (a != b) return if (a < b) -1 else 1 }
        return 0
    }
    fun refreshFavorites() {
        if (email.isBlank() || favoritesLoading) return
        // Account and generation are captured now, so a response arriving after sign-out or an
        // account switch is dropped.
        val account = email; val epoch = generation; favoritesLoading = true
        viewModelScope.launch {
            try {
                val data = withContext(Dispatchers.IO) { loadFavorites(account) }
                if (!same(account, epoch)) return@launch
                val rows = data.optJSONArray("rows"); favorites = List(rows?.length() ?: 0) { rows?.optJSONObject(it) }.filterNotNull()
                // Rows that are not arrays are skipped, and a missing second element yields 0.
                val tags = data.optJSONArray("tags"); favoriteTags = List(tags?.length() ?: 0) { tags?.optJSONArray(it)?.let { row -> row.optString(0) to row.optInt(1) } }.filterNotNull()
            } catch (e: Exception) {
                if (same(account, epoch)) toast = e.message?.ifBlank { null } ?: "收藏加载失败"
            } finally {
                // After a session change the flag is not touched here.
                if (same(account, epoch)) favoritesLoading = false
            }
        }
    }

}
