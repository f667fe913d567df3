package icu.langyu.wfd

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class AppModel(application: Application, private val api: AccountApi) : AndroidViewModel(application) {
    private var parseJob: Job? = null
    private var watchJob: Job? = null
    private var reparseExecutionTask: DownloadTask? = null
    private var transactionFrom: Long? = null
    private var transactionTo: Long? = null
    private var transactionReason: String = ""
    private var transactionRequest: String = ""

    /** Loads the point ledger; with [more] the next page is appended to the rows already loaded. */
    fun refreshTransactions(more: Boolean = false) {
        // Skips when no account is signed in or a load is already running, so pages cannot be
        // requested twice.
        if (email.isBlank() || transactionsLoading) return
        val account = email
        val epoch = generation
        // Paging continues from the rows already held: with 20 loaded, the next request starts at
        // offset 20.
        val offset = if (more) transactions.size else 0
        transactionsLoading = true; transactionError = ""
        viewModelScope.launch {
            try {
                val data = withContext(Dispatchers.IO) { api.transactions(account, offset) }
                // Drops the response when same() no longer matches the account and generation
                // captured before the request, so a reply arriving after logout or an account
                // switch never writes into the new state.
                if (!same(account, epoch)) return@launch
                val rows = data.optJSONArray("rows") ?: JSONArray()
                val loaded = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
                transactions = if (more) transactions + loaded else loaded
                transactionTotal = data.optInt("total")
                // Keeps the current balance when the response has no points field.
                points = data.optInt("points", points)
            } catch (_: Exception) {
                if (same(account, epoch)) transactionError = "积分明细加载失败，请刷新"
            } finally { if (same(account, epoch)) transactionsLoading = false }
        }
    }

    /** Changes the password on the server and reports the outcome as a toast. */
    fun changePassword(old: String, newPassword: String, confirm: String) { val account = email; val epoch = generation; viewModelScope.launch { try { withContext(Dispatchers.IO) { api.changePassword(old, newPassword, confirm) }; if (same(account, epoch)) toast = "密码已修改" } catch (ex: ApiException) { if (same(account, epoch)) toast = ex.message.orEmpty() } } }

    private fun clearUi() {
        // The generation is bumped first so that requests still in flight see a mismatch and
        // discard their results.
        generation++; parseJob?.cancel(); watchJob?.cancel(); batchCancelled = true
        // A failure pausing downloads must not stop the rest of the reset.
        runCatching { DownloadService.pauseAccount(getApplication(), email) }
        result=null; batchResults=emptyList(); selected=emptySet(); draft=""; pendingBatch=emptyList(); pendingConfirmation=""; cancelDownloadConfirmation(); reparseTask=null; reparseExecutionTask=null; transactions=emptyList(); transactionFrom=null; transactionTo=null; transactionReason=""; transactionRequest=""; transactionTotal=0; transactionsLoading=false; transactionError=""; pendingParseCount=0; created=""; lastLogin=""; progress=0f; progressLabel=""; expanded=-1; queueReadOnly=false; wifiOnly=false; namingTemplate="{title}_{id}_{index}"; makeFolders=false; toast=""; status="就绪。每次解析 5 积分，确认后开始。"; email=""; points=0; downloadTasks=emptyList(); downloading=false; activeUrl=""; screen=Screen.Login
    }

    /**
     * Local state is cleared before the server call, so it is gone even if logout fails.
     */
    fun logout() {clearUi(); busy=true; viewModelScope.launch { try { withContext(Dispatchers.IO){api.logout()} } finally { busy=false } } }

    private fun banned(text: String) {
        clearUi(); api.clearLocal(); busy=false; notice=text; message=text
    }

    private suspend fun refreshProfile() {
        val account = email; val epoch = generation
        try {
            val p = withContext(Dispatchers.IO){api.profile()}
            if (!same(account, epoch)) return
            points=p.points; created=p.created; lastLogin=p.lastLogin
            if(p.disabled) banned(p.banReason.ifBlank { "账户已封禁" })
        } catch(ex: ApiException){ if (same(account, epoch) && ex.message.orEmpty().contains("封禁")) banned(ex.message.orEmpty()) }
    }
}
