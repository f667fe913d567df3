/*
 * Holds the whole app's screen state as Compose snapshot properties and turns user actions into
 * coroutines on viewModelScope: sign-in, profile watching, paid link parsing, the download queue,
 * favorites, the point ledger and self-update. Blocking work runs on Dispatchers.IO through helper
 * callables, and most replies are applied only while same(account, epoch) still holds. That check
 * works because generation is bumped on every sign-in and by clearUi, so replies from an older
 * session are dropped. Parsing goes parse → confirmBatch → resolveParse → acceptParseResponse,
 * with a recovery store that blocks new paid batches while a request is unresolved. Downloads go
 * from a proposal, through a confirmation, into the queue store and DownloadService.
 */
package icu.langyu.wfd

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the Application rather than an Activity, so settings stores, the queue store, services and
 * startActivity calls outlive configuration changes.
 */
class AppModel(private val app: Application) : AndroidViewModel(app) {
    val api = AccountApi(app)
    /**
     * One store for the app; every query passes the signed-in email, so each account sees only its
     * own tasks.
     */
    private val queueStore = DownloadQueueStore(app)

    private companion object {
        // Used when the package version name cannot be read; it is also the value compared against
        // the server's minimum Android version.
        const val BUILT_IN_APP_VERSION = "1.0.32"
    }

    /**
     * Session counter that async work captures as its epoch; submit and clearUi increment it,
     * which makes every older in-flight reply fail same().
     */
    private var generation by mutableStateOf(0)
    val sessionGeneration: Int get() = generation
    var screen by mutableStateOf(Screen.Loading)
    var notice by mutableStateOf("")
    var message by mutableStateOf("")
    var busy by mutableStateOf(false)
    /**
     * Plain field, not snapshot state: it only stops overlapping update checks and is read and
     * written on the main-thread scope.
     */
    private var checkingUpdate = false
    /**
     * elapsedRealtime of the last published update-download progress, used by reportUpdate to
     * throttle UI updates.
     */
    private var updateTick = 0L
    private var watchJob: Job? = null

    // account state
    var email by mutableStateOf("")
    var points by mutableStateOf(0)
    /** Account creation date. */
    var created by mutableStateOf("")
    /** Most recent account login time. */
    var lastLogin by mutableStateOf("")
    /**
     * Seconds left before another code can be requested; sendCode and sendResetCode return at once
     * while it is above zero.
     */
    var codeLeft by mutableStateOf(0)

    // Parse input state
    var draft by mutableStateOf("")
    var status by mutableStateOf("就绪。每次解析 5 积分，确认后开始。")
    var toast by mutableStateOf("")
    /**
     * Held so startCountdown can cancel a running countdown before starting a new one.
     */
    private var codeJob: Job? = null
    /**
     * Held so clearUi can cancel a running batch or recovery run when the session ends.
     */
    private var parseJob: Job? = null

    // Current photo parsing
    var result by mutableStateOf<ParseResult?>(null)
    /**
     * Keys in the "group:part" form built by pieceKey, such as "1:0" for the first piece of the
     * second item.
     */
    var selected by mutableStateOf(setOf<String>())
    /**
     * Index of the expanded item in the current result; -1 means none is expanded.
     */
    var expanded by mutableStateOf(-1)

    // Batch parsing
    var batchResults by mutableStateOf(listOf<ParseResult>())
    /**
     * Set by cancelBatch and clearUi; confirmBatch resets it to false before launching a new run.
     */
    var batchCancelled by mutableStateOf(false)

    // Confirmation
    var pendingConfirmation by mutableStateOf("")
    var pendingBatch by mutableStateOf(listOf<String>())
    /** Task being re-parsed, if any. */
    var reparseTask by mutableStateOf<DownloadTask?>(null)
    /**
     * Outlives reparseTask: cancelParseConfirmation clears reparseTask before the run starts, so
     * acceptParseResponse falls back to this field to find the task to rebind.
     */
    internal var reparseExecutionTask: DownloadTask? = null

    // Local recovery
    var pendingParseCount by mutableStateOf(0)

    // Post-parse download choice
    var pendingDownloadMessage by mutableStateOf("")
    var pendingDownloads by mutableStateOf(listOf<DownloadTask>())
    /**
     * IDs among pendingDownloads that already exist in the queue store; they are handed to enqueue
     * together with the tasks.
     */
    private var pendingExistingIds: Set<String> = emptySet()
    /**
     * Set when a pending task shares work key and selector with another stored task; only the
     * confirmation text depends on it.
     */
    private var duplicateDownloads = false

    // Download queue
    var downloadTasks by mutableStateOf(listOf<DownloadTask>())
    var queueReadOnly by mutableStateOf(false)
    var downloading by mutableStateOf(false)
    var activeUrl by mutableStateOf("")
    /**
     * A fraction from 0 to 1 for the active download; refreshDownloadTasks writes -1 when there is
     * no active task or its size is unknown.
     */
    var progress by mutableStateOf(0f)
    var progressLabel by mutableStateOf("")

    var wifiOnly by mutableStateOf(false)
    /**
     * This default is repeated in clearUi, so a signed-out model shows the same template as a
     * fresh one.
     */
    var namingTemplate by mutableStateOf("{title}_{id}_{index}")
    var makeFolders by mutableStateOf(false)
    var transactions by mutableStateOf<List<JSONObject>>(emptyList())
    var transactionTotal by mutableStateOf(0)
    var transactionsLoading by mutableStateOf(false)
    var transactionError by mutableStateOf("")
    /**
     * Ledger filters set by filterTransactions: bounds in epoch seconds, null meaning unbounded,
     * plus a reason and a trimmed request id.
     */
    internal var transactionFrom: Long? = null
    internal var transactionTo: Long? = null
    internal var transactionReason = ""
    internal var transactionRequest = ""

    /** Installed version name, falling back to the built-in one. */
    var appVersion by mutableStateOf(BUILT_IN_APP_VERSION)

    var announcement by mutableStateOf("")
        private set

    /**
     * Non-blank while the server reports maintenance or this version is below the minimum; parse
     * shows it as a toast and refuses to start.
     */
    var serviceBlock by mutableStateOf("")
        private set

    // Favorites
    var favorites by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    /**
     * Each entry pairs the first string and the second int of one "tags" row from the favorites
     * reply.
     */
    var favoriteTags by mutableStateOf<List<Pair<String, Int>>>(emptyList())
        private set
    var favoritesLoading by mutableStateOf(false)
        private set

    /** The build found by the update check; `null` when there is none. */
    var update by mutableStateOf<UpdateInfo?>(null)
        private set
    var updating by mutableStateOf(false)
        private set
    var updateProgress by mutableStateOf(0f)
        private set
    var updateLabel by mutableStateOf("")
        private set
    var updateCheckLabel by mutableStateOf("")
        private set

    init {
        // Read the installed version name, falling back to the built-in one.
        // `getPackageInfo` can throw and `versionName` can be null, so either case falls back to
        // the built-in version instead of failing model creation.
        val versionName = runCatching {
            @Suppress("DEPRECATION")
            app.packageManager.getPackageInfo(app.packageName, 0).versionName
        }.getOrNull()
        appVersion = versionName ?: BUILT_IN_APP_VERSION

        // Startup: restore a remembered account, or show the login screen.
        viewModelScope.launch {
            // A blank account means no remembered session, so the login screen is shown and
            // nothing else loads.
            val account = withContext(Dispatchers.IO) { currentSessionFetch(this@AppModel) }
            if (account.isBlank()) {
                screen = Screen.Login
                return@launch
            }
            email = account
            loadSettings()
            refreshDownloadTasks()
            refreshProfile()
            // refreshProfile can ban the account, and banned clears email through clearUi, so the
            // home screen and watcher start only when email is still set.
            if (email.isNotBlank()) {
                screen = Screen.Home
                watch()
                // Counts parse requests left unresolved by an earlier run, so the UI can offer to
                // query them before any new paid request.
                pendingParseCount = ParseRecoveryStore(app, email).list().size
            }
        }

        // Check for updates and refresh the configuration every minute.
        viewModelScope.launch {
            // Ends only when viewModelScope is cancelled as the model is cleared; checkUpdate and
            // refreshConfig each launch their own coroutine, so this loop does not wait for them.
            while (isActive) {
                checkUpdate()
                refreshConfig()
                delay(60_000)
            }
        }
    }

    /**
     * Turns date text into ledger bounds; blank text means no bound. DateRange.millis returning
     * null for non-blank text counts as invalid input.
     */
    fun filterTransactions(from: String, to: String, reason: String, request: String) {
        val start = DateRange.millis(from)
        val end = DateRange.millis(to)
        // && binds tighter than ||, so this rejects three cases: an unparsable start, an
        // unparsable end, or a start later than the end.
        if (from.isNotBlank() && start == null || to.isNotBlank() && end == null || (start != null && end != null && start > end)) {
            toast = "请填写有效账单日期范围"
        } else if (!transactionsLoading) {
            transactionFrom = start?.div(1000)
            // The end bound becomes one second before DateRange.nextDay of the end, in seconds; if
            // nextDay returned 86_400_000 ms, the bound would be 86_399.
            transactionTo = end?.let { DateRange.nextDay(it) / 1000 - 1 }
            transactionReason = reason; transactionRequest = request.trim(); refreshTransactions()
        }
    }


    /** True while a response started for [account] at [epoch] still belongs to the signed-in session. */
    fun same(account: String, epoch: Int) = email.isNotBlank() && AccountKeys.normalize(email) == AccountKeys.normalize(account) && epoch == generation

    fun refreshConfig() {
        viewModelScope.launch {
            // A null reply leaves the previous block and announcement untouched rather than
            // clearing them.
            val data = withContext(Dispatchers.IO) { RefreshConfig(this@AppModel)() } ?: return@launch
            val maintenance = data.optJSONObject("maintenance")
            val minimum = data.optJSONObject("min_version")?.optString("android").orEmpty()
            // Maintenance wins over the version check; for example, a minimum of "1.1" against
            // appVersion "1.0.32" compares as -1 and blocks the app.
            serviceBlock = when {
                maintenance?.optBoolean("enabled") == true -> maintenance.optString("message").ifBlank { "系统维护中，请稍后再试。" }
                minimum.isNotBlank() && compareVersion(appVersion, minimum) < 0 -> "当前安卓版本 $appVersion 低于最低支持版本 $minimum，请更新后再使用。"
                else -> ""
            }
            val notice = data.optJSONObject("announcement")
            // A disabled or missing announcement clears the text, so a withdrawn notice disappears
            // on the next minute's refresh.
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
        // favoritesLoading stops concurrent loads; account and epoch are captured before launching
        // so a reply for another session is ignored.
        if (email.isBlank() || favoritesLoading) return
        val account = email; val epoch = generation; favoritesLoading = true
        viewModelScope.launch {
            try {
                val data = withContext(Dispatchers.IO) { RefreshFavorites(this@AppModel, account)() }
                if (!same(account, epoch)) return@launch
                // A missing "rows" array gives an empty list, and entries that are not objects are
                // dropped by filterNotNull.
                val rows = data.optJSONArray("rows"); favorites = List(rows?.length() ?: 0) { rows?.optJSONObject(it) }.filterNotNull()
                val tags = data.optJSONArray("tags"); favoriteTags = List(tags?.length() ?: 0) { tags?.optJSONArray(it)?.let { row -> row.optString(0) to row.optInt(1) } }.filterNotNull()
            } catch (e: Exception) {
                if (same(account, epoch)) toast = e.message?.ifBlank { null } ?: "收藏加载失败"
            } finally {
                // Reset only for the same session: clearUi already set favoritesLoading to false
                // for the next one, and a stale reply must not touch it.
                if (same(account, epoch)) favoritesLoading = false
            }
        }
    }

    fun saveFavorite(kind: String) {
        // run sets the toast and yields Unit, so the method returns when no result is shown.
        val current = result ?: return run { toast = "请先解析一个作品" }
        val account = email
        val epoch = generation
        if (current.pageUrl.isBlank()) {
            toast = "当前作品缺少来源链接，无法收藏"
            return
        }
        // The account and epoch captured at the tap go with the call, tying it to the session that
        // started it.
        viewModelScope.launch { SaveFavorite(current, kind, this@AppModel, account, epoch)() }
    }

    fun saveFavoriteTags(row: JSONObject, tags: List<String>) {
        val account = email
        val epoch = generation
        // At most 8 tags and 16 characters each, counted as Kotlin String length in UTF-16 units.
        if (tags.size > 8 || tags.any { it.length > 16 }) {
            toast = "标签最多 8 个，每个不超过 16 字"
            return
        }
        viewModelScope.launch { SaveFavoriteTags(row, tags, this@AppModel, account, epoch)() }
    }

    fun deleteFavorite(id: String) {
        val account = email
        val epoch = generation
        if (id.isBlank()) return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { deleteFavoriteCall(this@AppModel, id, account) }
                if (same(account, epoch)) {
                    // Removes the row locally instead of reloading, so the list stays in place
                    // after a successful delete.
                    favorites = favorites.filter { it.optString("id") != id }
                    toast = "收藏已删除"
                }
            } catch (e: Exception) {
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
        // The live-profile watch is stopped first: its reply for the deleted account would sign
        // out with "找不到这个账户" before this call could report the deletion.
        watchJob?.cancel()
        viewModelScope.launch {
            busy = true
            try {
                withContext(Dispatchers.IO) { deleteAccountCall(this@AppModel, password, account) }
                if (same(account, epoch)) {
                    // clearUi bumps generation and returns to the login screen, then the locally
                    // stored session is dropped and the notice replaces the default login state.
                    clearUi()
                    api.clearLocal()
                    notice = "账户已注销，所有设备已退出。"
                    screen = Screen.Login
                }
            } catch (e: Exception) {
                if (same(account, epoch)) { toast = e.message.orEmpty().ifBlank { "注销失败" }; watch() }
            } finally {
                // busy is cleared even when the session changed meanwhile, so the login screen is
                // never left locked.
                busy = false
            }
        }
    }

    /**
     * busy is set before launching so a second tap is rejected at once; this method never clears
     * it itself.
     */
    private fun authOperation(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        // Fully qualified so the call goes to the package-level authOperation; an unqualified name
        // inside the class would resolve to this member.
        viewModelScope.launch { icu.langyu.wfd.authOperation(this@AppModel, action) }
    }

    fun sendCode(address: String) {
        if (codeLeft > 0) return
        authOperation {
            withContext(Dispatchers.IO) {
                SendCode(this@AppModel, address.trim().lowercase())()
            }
            message = "验证码已发送，请查收主题为「青松软件」的邮件"
            // The countdown starts only after the call returns without throwing, so a failed send
            // can be retried at once.
            startCountdown()
        }
    }

    fun sendResetCode(address: String) {
        if (codeLeft > 0) return
        authOperation {
            withContext(Dispatchers.IO) {
                SendResetCode(this@AppModel, address.trim().lowercase())()
            }
            message = "验证码已发送，请查收邮箱"
            startCountdown()
        }
    }

    fun resetPassword(address: String, password: String, confirm: String, code: String) {
        authOperation {
            withContext(Dispatchers.IO) {
                // Non-digits are stripped from the code, so "12 34-56" is sent as "123456".
                ResetPassword(this@AppModel, address.trim().lowercase(), password, confirm, code.filter(Char::isDigit))()
            }
            message = "密码已重置，请使用新密码登录"
            notice = ""
            screen = Screen.Login
        }
    }

    fun submit(register: Boolean, address: String, password: String, confirm: String, code: String, remember: Boolean) {
        authOperation {
            // Registration and login share this path; the returned account becomes the session
            // identity.
            val account = withContext(Dispatchers.IO) {
                SubmitAccount(register, this@AppModel, address.trim().lowercase(), password, confirm, code.filter(Char::isDigit), remember)()
            }
            // A new generation makes results of work started for the previous account stale.
            generation++
            email = account
            // Settings, queue and profile load for the new account before the home screen shows;
            // refreshProfile may still ban it, hence the email check that follows.
            loadSettings()
            notice = ""
            message = ""
            refreshDownloadTasks()
            refreshProfile()
            if (email.isNotBlank()) {
                screen = Screen.Home
                watch()
                pendingParseCount = ParseRecoveryStore(getApplication(), email).list().size
            }
        }
    }

    /**
     * Cancelling first keeps two loops from decrementing codeLeft together; the new loop counts 60
     * down to 0 at about one tick per second.
     */
    private fun startCountdown() {
        codeJob?.cancel()
        codeLeft = 60
        codeJob = viewModelScope.launch { while (codeLeft > 0) { delay(1000); codeLeft -= 1 } }
    }

    /**
     * Only the open result is dropped; batchResults stays, so selectBatchResult can reopen any
     * earlier result.
     */
    fun closeResult() { result = null; selected = emptySet(); expanded = -1; status = "已关闭当前结果；批次列表仍可选择" }

    /**
     * Prefers the text the result was parsed from and falls back to the page URL when it is blank.
     */
    fun fillDraftFromResult() { val current = result ?: return; draft = current.sourceText.ifBlank { current.pageUrl } }

    /** Opens the result's page in the app that handles its link, such as a browser. */
    fun openExternal() {
        val page = result?.pageUrl?.takeIf { it.isNotBlank() } ?: return
        // FLAG_ACTIVITY_NEW_TASK is needed because the Application context has no task; when no
        // app handles the link, the failure becomes a toast.
        runCatching { app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { toast = "没有可以打开此页面的应用" }
    }

    /**
     * An item without pieces stands as its single piece, so every item yields at least one piece
     * and one selection key.
     */
    fun piecesOf(item: MediaItem) = item.pieces.ifEmpty { listOf(item) }

    fun pieceKey(group: Int, part: Int) = "$group:$part"

    /**
     * For items [A with two pieces, B with none] this gives {"0:0", "0:1", "1:0"}.
     */
    fun pieceKeysOf(items: List<MediaItem>) = items.flatMapIndexed { group, item -> piecesOf(item).indices.map { pieceKey(group, it) } }.toSet()

    fun toggleExpand(index: Int) { expanded = if (expanded == index) -1 else index }

    fun togglePiece(group: Int, part: Int) { val key = pieceKey(group, part); selected = if (key in selected) selected - key else selected + key }

    /**
     * A partly selected item becomes fully selected; only a fully selected item is cleared.
     */
    fun togglePost(index: Int) {
        val item = result?.items?.getOrNull(index) ?: return
        val keys = piecesOf(item).indices.map { pieceKey(index, it) }.toSet()
        selected = if (keys.all { it in selected }) selected - keys else selected + keys
    }

    /**
     * True only when every piece key of the item is in the selection.
     */
    fun postChecked(index: Int): Boolean {
        val item = result?.items?.getOrNull(index) ?: return false
        val indices = piecesOf(item).indices
        if (indices.isEmpty()) return true
        return indices.all { pieceKey(index, it) in selected }
    }

    /**
     * Compares with the full key set, so any partial selection becomes a full one and only a full
     * one is cleared.
     */
    fun toggleSelectAll() { val keys = pieceKeysOf(result?.items.orEmpty()); selected = if (selected == keys) emptySet() else keys }

    /**
     * Opening a batch result preselects all its pieces; an out-of-range index leaves no result and
     * an empty selection.
     */
    fun selectBatchResult(index: Int) { result = batchResults.getOrNull(index); expanded = -1; selected = pieceKeysOf(result?.items.orEmpty()) }

    /**
     * Charges nothing: it only checks the input and prepares the confirmation text and link list
     * that confirmBatch consumes.
     */
    fun parse(raw: String) {
        if (serviceBlock.isNotBlank()) { toast = serviceBlock; return }
        if (busy || email.isBlank()) return
        // A parse error from Parser.batch is shown as the toast, and no confirmation opens.
        val links = try { Parser.batch(raw) } catch (err: Exception) { toast = err.message.orEmpty(); return }
        val downloadedKeys = downloadTasks.map { it.workKey }.toSet()
        // Links already downloaded or already in this batch's results count as repeats, compared
        // by their canonical form.
        val previousKeys = downloadedKeys + batchResults.map { Parser.canonical(it.pageUrl) }
        val repeated = links.any { Parser.canonical(it) in previousKeys }
        pendingBatch = links
        pendingConfirmation = buildString {
            if (repeated) append("检测到已解析或已下载的作品，再次解析会再次收费。")
            // The estimate is links.size * PARSE_COST; three links cost at most three times the
            // parse cost.
            append("共 ").append(links.size).append(" 条去重后的具体作品，预计最多消耗 ").append(links.size * AccountApi.PARSE_COST)
            append(" 积分。逐条解析；取消仅停止后续请求；选择结果后再下载。确认开始？")
        }
    }

    fun cancelParseConfirmation() { pendingConfirmation = ""; pendingBatch = emptyList(); reparseTask = null }
    fun confirmParse() = confirmBatch()

    /**
     * Serves both new batches and re-parses: with reparseTask set, the links come from the task's
     * original source instead of pendingBatch.
     */
    fun confirmBatch() {
        val replace = reparseTask
        // A re-parse whose stored source no longer parses closes the dialog and reports the parser
        // message.
        val links = replace?.let { try { Parser.batch(it.originalSource) } catch (err: Exception) { cancelParseConfirmation(); toast = err.message.orEmpty(); return } } ?: pendingBatch
        if (links.isEmpty() || busy || email.isBlank()) return
        // This clears reparseTask, which is why it was read into replace first.
        cancelParseConfirmation()
        val recovery = ParseRecoveryStore(getApplication<Application>(), email)
        // Any stored unresolved request blocks a new paid batch, so the same work cannot be
        // charged twice while its outcome is unknown.
        if (recovery.list().isNotEmpty()) {
            toast = "有尚未确定的请求，请先查询，避免重复付费"
            pendingParseCount = recovery.list().size
            return
        }
        reparseExecutionTask = replace
        batchCancelled = false
        busy = true
        val batchAccount = email
        val batchGeneration = generation
        // The package-level confirmBatch runs the batch; the captured account and generation let
        // it detect a session change.
        parseJob = viewModelScope.launch { icu.langyu.wfd.confirmBatch(this@AppModel, links, batchAccount, batchGeneration, recovery, replace) }
    }

    /**
     * Only sets the flag; the request in flight keeps going and its result is kept.
     */
    fun cancelBatch() { batchCancelled = true; status = "已停止后续作品；当前请求仍会处理并保留结果" }

    // Runs the call on the IO dispatcher; any failure other than cancellation yields null.
    private suspend fun safeCall(block: () -> JSONObject): JSONObject? = try {
        // Checks for cancellation before dispatching; a CancellationException is rethrown so it is
        // never turned into a null reply.
        currentCoroutineContext().ensureActive()
        withContext(Dispatchers.IO) { SafeCall(block)() }
    } catch (error: CancellationException) { throw error } catch (_: Exception) { null }

    // Polls the request until it reaches a final state: at most 20 rounds, 1.5 s apart.
    suspend fun resolveParse(
        account: String,
        id: String,
        source: String,
        submit: Boolean
    ): JSONObject? {
        // With submit the request is sent under id; otherwise only its status is queried.
        var response: JSONObject? = if (submit) safeCall(ResolveParse(this, source, id, account)) else safeCall(ResolveParseStatus(this, id, account))

        // Each round returns on a final status, otherwise waits 1.5 s and queries status again. So
        // about 30 s of waiting at most, and the last reply may still be unresolved or null.
        repeat(20){
            coroutineContext.ensureActive()
            when(
                response?.optString("status")
            ) {
                in setOf("completed","refunded","failed") -> return response
                "unknown" -> if(Parser.workLinkError(source) == null){
                    response =  safeCall(ResolveParse(this@AppModel, source, id, account))
                    when(response?.optString("status")) {
                        in setOf("completed","refunded","failed") -> return response
                    }
                }
            }
            delay(1500)
            response = safeCall(ResolveParseStatus(this, id, account))
        }
        // A null or non-final reply here falls into the else branch of acceptParseResponse, which
        // keeps the recovery record.
        return response
    }

    /**
     * Returns true once the request is settled and its recovery record removed, or false when its
     * status is still undetermined and the record stays.
     */
    @Throws(ApiException::class, JSONException::class)
    fun acceptParseResponse(
        recoveryStore: ParseRecoveryStore,
        idempotencyKey: String,
        url: String,
        response: JSONObject?
    ): Boolean {
        // A reply without request_id defaults to the key and is accepted; a different id throws,
        // and the record is kept for a later query.
        if(response != null && response.optString("request_id",idempotencyKey) != idempotencyKey)
            throw ApiException("解析响应编号不一致，已保留原编号等待查询")
        when(response?.optString("status"))
        {
            "completed" -> {
                // The result can be nested under "result" or be the reply itself.
                val result = response.optJSONObject("result") ?: response
                // A completed reply without "items" still settles the request: points update and
                // the record is removed, but no result is added.
                if (!result.has("items")) {
                    points = response.optInt("points",points)
                    status = "请求 ${idempotencyKey.take(8)} 已完成但结果缓存已过期。未再次扣费；如需新结果，请明确确认重新解析。"
                    toast = status
                    recoveryStore.remove(idempotencyKey)
                    pendingParseCount = recoveryStore.list().size
                    return true
                }
                val decoded = Parser.decode(result,url)
                batchResults = batchResults + decoded
                this.result = decoded
                // A new result starts with every piece selected and nothing expanded.
                selected = pieceKeysOf(decoded.items)
                expanded = -1
                points = response.optInt("points", points)
                status = "解析完成；已保留 ${batchResults.size} 条结果，可逐条选择下载"
                // A re-parse may carry a paused download task that should pick up the fresh address.
                val rebindId = recoveryStore.target(idempotencyKey).ifBlank { reparseExecutionTask?.id.orEmpty() }
                // The state the task had when the re-parse was requested, from the record or the
                // in-memory task.
                val rebindState = recoveryStore.targetState(idempotencyKey).ifBlank { reparseExecutionTask?.state.orEmpty() }
                // Rebinds only if the stored task still has that state and is neither queued nor
                // downloading, so a task changed meanwhile is left alone.
                val task = queueStore.find(email,rebindId)?.takeIf { it.state == rebindState && it.state !in setOf("queued","downloading") }
                if(task!= null){
                    // Pairs every piece's "group:part" key with its piece, so the task's selector
                    // can find the same position in the new result.
                    val catalog = decoded.items.flatMapIndexed{groupIndex,group -> piecesOf(group).mapIndexed { partIndex,part -> pieceKey(groupIndex,partIndex) to part }}
                    val matched = catalog.firstOrNull { it.first == task.selector }?.second
                    // A missing position or a different media type leaves the old task untouched.
                    if(matched == null || matched.type!=task.type) toast = "媒体结构已变化，请从新结果重新选择；旧任务未覆盖"
                    else {
                        val urlChanged = matched.url != task.url
                        // Partial bytes belong to the old address, so they are deleted when the
                        // URL changed.
                        if(urlChanged) deletePrivatePartial(getApplication(),task.account,task.id)
                        // Completed or canceled tasks get a new id, so the old record stays and a
                        // new paused task is created.
                        val updatedId = if(task.state in setOf("completed","canceled")) UUID.randomUUID().toString() else task.id
                        val updated = task.copy(
                            id = updatedId,
                            url = matched.url,
                            referer = Parser.referer(decoded.platform,decoded.pageUrl),
                            state = "paused",
                            done = if(urlChanged || updatedId!=task.id) 0L else task.done,
                            total = if(urlChanged || updatedId!=task.id) 0L else task.total,
                            error = "新地址已获取；确认继续下载",
                            createdAt = if(updatedId!=task.id) System.currentTimeMillis() else task.createdAt
                        )
                        // The rebound task is saved as paused and proposed again, so downloading
                        // still waits for the user's confirmation.
                        queueStore.upsert(updated)
                        refreshDownloadTasks()
                        proposeDownloads(listOf(updated))
                    }
                }
                // The record is removed only after the result and any rebinding are applied.
                recoveryStore.remove(idempotencyKey)
                pendingParseCount = recoveryStore.list().size
                return true
            }
            "failed","refunded" ->{
                points = response.optInt("points", points)
                status = response.optString("message").ifBlank { "解析未成功，请查看积分明细确认状态" }
                toast = status
                recoveryStore.remove(idempotencyKey)
                pendingParseCount = recoveryStore.list().size
                return true
            }
            else -> {
                // The record is kept, so resumePendingParses can query the same id later instead
                // of creating a new charged request.
                status = "请求 ${idempotencyKey.take(8)} 状态未确定，已保存编号。请查询未完成请求；不会新建收费请求。"
                toast = status
                pendingParseCount = recoveryStore.list().size
                return false
            }
        }
    }

    fun resumePendingParses() {
        if (busy || email.isBlank()) return
        val account = email
        val epoch = generation
        // The store is per account; every stored request is handed to ResumePendingParses in one
        // run.
        val recoveryStore = ParseRecoveryStore(getApplication(), account)
        val requests = recoveryStore.list()
        pendingParseCount = requests.size
        if (requests.isEmpty()) {
            toast = "没有未完成的解析请求"
            return
        }
        busy = true
        parseJob = viewModelScope.launch { ResumePendingParses(requests, this@AppModel, account, epoch, recoveryStore)() }
    }

    fun requestReparse(task: DownloadTask) {
        // Tasks of another account and tasks without an original source share one toast and are
        // not re-parsed.
        if (AccountKeys.normalize(task.account) != AccountKeys.normalize(email) || task.originalSource.isBlank()) {
            toast = "旧记录缺少原始链接，请手动粘贴作品链接"
            return
        }
        // 下载/排队中的任务必须先暂停
        if (task.state in setOf("downloading", "queued")) {
            toast = "请先暂停任务后重新解析"
            return
        }
        // Only opens the confirmation; confirmReparse runs it through confirmBatch.
        reparseTask = task
        pendingConfirmation = "重新解析该作品将新建请求并消耗 5 积分。将按原媒体位置 ${task.selector} 更新旧任务；媒体地址变化时清除旧临时字节。确认继续？"
    }

    fun confirmReparse() {
        confirmBatch()
    }

    fun cancelReparse() {
        cancelParseConfirmation()
    }

    /**
     * Reloads the queue from the store and derives the active-download fields from the first task
     * in state "downloading".
     */
    fun refreshDownloadTasks() {
        if (email.isBlank()) return
        downloadTasks = queueStore.list(email)
        queueReadOnly = queueStore.isReadOnly(email)
        val active = downloadTasks.firstOrNull { it.state == "downloading" }
        downloading = active != null
        activeUrl = active?.url.orEmpty()
        // Example: 5 MiB done of 10 MiB gives 0.5; a total of 0 or less gives -1, and the label
        // shows "?" for the size.
        progress = if (active == null || active.total <= 0) -1f else (active.done.toFloat() / active.total).coerceIn(0f, 1f)
        progressLabel = active?.let { "${mb(it.done)} / ${if (it.total > 0) mb(it.total) else "?"} MB" }.orEmpty()
    }

    /**
     * New tasks start paused with no id set here, a normalized account, and the canonical page as
     * work key for duplicate checks.
     */
    private fun taskFor(current: ParseResult, item: MediaItem, selector: String): DownloadTask =
        DownloadTask(
            account = AccountKeys.normalize(email),
            url = item.url,
            title = item.title.ifBlank { current.title },
            type = item.type,
            referer = Parser.referer(current.platform, current.pageUrl),
            state = "paused",
            author = current.author,
            platform = current.platform,
            workKey = Parser.canonical(current.pageUrl),
            originalSource = current.pageUrl,
            selector = selector,
        )

    private fun proposeDownloads(tasks: List<DownloadTask>) {
        // Tasks of another account, or no signed-in account, end the proposal without a toast.
        if (tasks.any { AccountKeys.normalize(it.account) != AccountKeys.normalize(email) } || email.isBlank()) return
        if (tasks.isEmpty()) {
            toast = "请先选择媒体"
            return
        }
        if (queueReadOnly) {
            toast = "任务记录只读保护中，请先恢复备份"
            return
        }
        pendingDownloads = tasks
        pendingExistingIds = tasks.mapNotNull { queueStore.find(email, it.id)?.id }.toSet()
        // A duplicate is another stored task, with a different id, at the same work key and media
        // position.
        duplicateDownloads = tasks.any { candidate ->
            downloadTasks.any {
                it.id != candidate.id &&
                    it.workKey == candidate.workKey &&
                    it.selector == candidate.selector
            }
        }
        // The text also notes metered data use when NetworkPolicy reports no unmetered connection.
        pendingDownloadMessage = (if (duplicateDownloads) {
            "检测到相同作品与媒体位置的下载记录，确认再次下载？"
        } else {
            "确认下载 ${tasks.size} 个文件？"
        }) + (if (!NetworkPolicy.unmetered(getApplication())) "当前为计量网络，下载将消耗流量。" else "") + "下载本身不额外扣解析积分。"
    }

    fun downloadSelected() {
        val current = result ?: return
        // Only pieces whose key is in selected become tasks.
        val tasks = current.items.flatMapIndexed { index, item ->
            piecesOf(item).mapIndexedNotNull { part, media ->
                if (pieceKey(index, part) in selected) taskFor(current, media, pieceKey(index, part)) else null
            }
        }
        proposeDownloads(tasks)
    }

    fun downloadAll() {
        val current = result ?: return
        val tasks = current.items.flatMapIndexed { index, item ->
            piecesOf(item).mapIndexed { part, media -> taskFor(current, media, pieceKey(index, part)) }
        }
        proposeDownloads(tasks)
    }

    fun downloadPost(item: MediaItem) {
        val current = result ?: return
        val index = current.items.indexOf(item)
        val tasks = piecesOf(item).mapIndexed { part, media -> taskFor(current, media, pieceKey(index, part)) }
        proposeDownloads(tasks)
    }

    fun download(item: MediaItem) {
        val current = result ?: return
        val keyed = current.items.flatMapIndexed { i, post -> piecesOf(post).mapIndexed { p, media -> media to pieceKey(i, p) } }
        // The key is taken from the first piece equal to item; an item not in the result proposes
        // nothing.
        val (_, key) = keyed.find { (media) -> media == item } ?: return
        proposeDownloads(listOf(taskFor(current, item, key)))
    }

    fun cancelDownloadConfirmation() {
        pendingDownloads = emptyList()
        pendingExistingIds = emptySet()
        pendingDownloadMessage = ""
    }

    /**
     * scheduledAt applies to every pending task; the default 0 is passed through as it is.
     */
    fun confirmDownloads(scheduledAt: Long = 0) {
        val tasks = pendingDownloads.map { it.copy(scheduledAt = scheduledAt) }
        val existingIds = pendingExistingIds
        if (tasks.isEmpty() || email.isBlank()) return
        // The proposal is cleared before the network check, so a refused download has to be
        // proposed again.
        cancelDownloadConfirmation()
        if (!NetworkPolicy.allowed(getApplication(), email)) {
            toast = "仅限不计量网络下载，请连接后重试"
            return
        }
        runCatching {
            // enqueue returns what was added, and only those tasks are handed to DownloadService;
            // any exception becomes the toast.
            val added = queueStore.enqueue(email, tasks, existingIds)
            DownloadService.run(getApplication(), email, added)
            toast = "已加入下载队列"
        }.onFailure { toast = it.message.orEmpty() }
        refreshDownloadTasks()
    }

    fun pauseTask(task: DownloadTask) {
        // task.account is stored normalized, so it is compared with the normalized email.
        if (task.account != AccountKeys.normalize(email)) return
        runCatching { DownloadService.pauseOne(getApplication(), email, task.id) }
            .onFailure { toast = it.message.orEmpty() }
        refreshDownloadTasks()
    }

    fun pauseAll() {
        runCatching { DownloadService.pauseAccount(getApplication(), email) }
            .onFailure { toast = it.message.orEmpty() }
        refreshDownloadTasks()
    }

    /**
     * A task without an address cannot download and is sent to a re-parse instead.
     */
    fun resumeTask(task: DownloadTask) {
        if (task.url.isBlank()) requestReparse(task) else proposeDownloads(listOf(task))
    }

    fun resumeAll() {
        proposeDownloads(downloadTasks.filter { it.state == "paused" && it.url.isNotBlank() })
    }

    private fun configureTaskUpdate(priority: Int, moveToFront: Boolean): (DownloadTask) -> DownloadTask = taskConfigurer(priority, moveToFront)

    fun bulkResume(tasks: List<DownloadTask>) {
        // Paused and failed tasks with an address are proposed together.
        proposeDownloads(tasks.filter { it.state in setOf("paused", "failed") && it.url.isNotBlank() })
    }

    fun bulkRetry(tasks: List<DownloadTask>) {
        // Failed tasks whose error marks an invalid or re-parse case are skipped here; retryTask
        // sends those to requestReparse.
        proposeDownloads(tasks.filter { it.state == "failed" && !it.error.contains("失效") && !it.error.contains("重新解析") && it.url.isNotBlank() })
    }

    /** Bulk retry for failed tasks, excluding invalid/expired ones. */
    fun retryFailedBulk() {
        bulkRetry(downloadTasks)
    }

    /** Retries a task; completed or canceled ones are re-created as new paused tasks, invalid ones are sent for reparsing. */
    fun retryTask(task: DownloadTask) {
        if (task.url.isBlank() || task.error.contains("失效") || task.error.contains("重新解析")) {
            requestReparse(task)
            return
        }
        // Completed or canceled tasks are copied under a new id with cleared progress, so the old
        // record stays.
        val retried = if (task.state in setOf("completed", "canceled")) {
            task.copy(id = UUID.randomUUID().toString(), state = "paused", done = 0L, total = 0L, error = "")
        } else task
        proposeDownloads(listOf(retried))
    }

    fun cancelTask(task: DownloadTask) {
        if (task.account != AccountKeys.normalize(email) ) return
        runCatching { DownloadService.cancel(app, email, task.id) }.onFailure { toast = it.message.orEmpty() }
        refreshDownloadTasks()
    }

    fun clearDownloadHistory() {
        runCatching {
            // Partial files are deleted for the non-completed tasks that clearHistory returns.
            queueStore.clearHistory(email).filterNot { it.state == "completed" }
                .forEach {
                    deletePrivatePartial(app, it.account, it.id)
                }
        }.onFailure {
            toast = it.message.orEmpty()
        }
        refreshDownloadTasks()
    }

    fun configureTask(task: DownloadTask, priority: Int = task.priority, moveToFront: Boolean = false) {
        // Tasks without an address cannot be reconfigured; the change is applied through the
        // function from taskConfigurer.
        if (task.account != AccountKeys.normalize(email) || task.url.isBlank()) return
        runCatching {
            queueStore.update(email, task.id, configureTaskUpdate(priority, moveToFront))
        }.onFailure { toast = it.message.orEmpty() }
        refreshDownloadTasks()
    }

    fun shareTask(task: DownloadTask) {
        if (task.account != AccountKeys.normalize(email)) return
        if (!shareDownload(app, task)) {
            toast = "文件不存在或无法授予分享读取权限"
        }
    }

    /** Persists folder mode, completion notification and speed limit together. */
    fun savePortableSettings(mode: String, notify: Boolean, speed: String) {
        runCatching {
            val current = AppSettings(app, email)
            current.savePortable(
                current.export()
                    .put("folderMode", mode)
                    .put("notifyComplete", notify)
                    .put("speedLimitKib", speed.toIntOrNull() ?: error("限速须为整数"))
            )
            loadSettings()
            toast = "设置已保存"
        }.onFailure { toast = it.message.orEmpty() }
    }

    fun openTask(task: DownloadTask) {
        if (task.account != AccountKeys.normalize(email)) return
        if (!openDownload(app, task)) {
            toast = "文件暂时无法打开"
        }
    }

    fun restoreQueue(): Boolean {
        // Restoring is refused while any task is queued or downloading, so the running service is
        // not overwritten.
        if (email.isBlank() || downloadTasks.any { it.state == "queued" || it.state == "downloading" }) {
            toast = "请先暂停全部任务"; return false
        }
        // An exception counts as a failed restore.
        val ok = runCatching { queueStore.restoreBackup(email) }.getOrDefault(false)
        refreshDownloadTasks()
        toast = if (ok) "已恢复有效备份，任务保持暂停；损坏原始数据仍保留" else "没有可恢复的有效备份，损坏原始数据仍受保护"
        return ok
    }

    /**
     * Copies the per-account settings into the state read by the UI; nothing happens when signed
     * out.
     */
    private fun loadSettings() {
        if (email.isBlank()) return
        AppSettings(app, email).let { settings ->
            wifiOnly = settings.wifiOnly
            namingTemplate = settings.naming
            makeFolders = settings.folders
        }
    }

    fun saveSettings(wifi: Boolean, naming: String, folders: Boolean) {
        runCatching {
            AppSettings(app, email).save(wifi, naming, folders)
            // If the new settings forbid the current network, all downloads of the account are
            // paused at once.
            loadSettings(); if (!NetworkPolicy.allowed(app, email)) pauseAll()
            toast = "设置已保存"
        }.onFailure { toast = it.message.orEmpty() }
    }

    fun safeExport(): String = SafeBackup.export(email, AppSettings(app, email).export(), downloadTasks)
    fun safeImport(text: String) {
        if (email.isBlank() || downloadTasks.any { it.state == "queued" || it.state == "downloading" }) { toast = "请先登录并暂停全部任务"; return }
        runCatching {
            // The backup is validated against the signed-in account before the read-only check and
            // any write.
            val (settings, queue) = SafeBackup.validate(text, email)
            if (queueReadOnly) throw ApiException("记录只读保护中，请先恢复备份")
            // The queue is imported before the settings, and both are then reloaded into state.
            queueStore.importRecords(email, queue)
            AppSettings(app, email).import(settings)
            loadSettings(); refreshDownloadTasks()
            toast = "已导入，记录均暂停且不含临时媒体地址；需要确认重新解析后下载"
        }.onFailure { toast = "导入失败：${it.message.orEmpty()}" }
    }
    fun diagnosticExport(): String = Diagnostics.export(downloadTasks)

    /** Loads the point ledger; with [more] the next page is appended to the rows already loaded. */
    fun refreshTransactions(more: Boolean = false) {
        // Only one load at a time; with more, the offset is the number of rows already shown, so
        // the next page is appended.
        if (email.isBlank() || transactionsLoading) return
        val account = email
        val epoch = generation
        val offset = if (more) transactions.size else 0
        transactionsLoading = true; transactionError = ""
        viewModelScope.launch {
            try {
                val data = withContext(Dispatchers.IO) { RefreshTransactions(this@AppModel, offset, account)() }
                if (!same(account, epoch)) return@launch
                val rows = data.optJSONArray("rows") ?: JSONArray()
                val loaded = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
                // A first page replaces the rows; a later page appends to them.
                transactions = if (more) transactions + loaded else loaded
                transactionTotal = data.optInt("total")
                points = data.optInt("points", points)
            } catch (_: Exception) {
                // The error is shown only to the session that asked; the old rows stay.
                if (same(account, epoch)) transactionError = "积分明细加载失败，请刷新"
            } finally { if (same(account, epoch)) transactionsLoading = false }
        }
    }

    /** Changes the password on the server and reports the outcome as a toast. */
    fun changePassword(old: String, newPassword: String, confirm: String) { val account = email; val epoch = generation; viewModelScope.launch { try { withContext(Dispatchers.IO) { changePasswordCall(this@AppModel, old, newPassword, confirm, account) }; if (same(account, epoch)) toast = "密码已修改" } catch (ex: ApiException) { if (same(account, epoch)) toast = ex.message.orEmpty() } } }

    /**
     * Ends the session: bumping generation first makes every in-flight reply stale, jobs are
     * cancelled, downloads paused (failure ignored), and fields return to their defaults with the
     * login screen shown. busy is not changed here.
     */
    private fun clearUi() {
        generation++; parseJob?.cancel(); watchJob?.cancel(); batchCancelled = true
        runCatching { DownloadService.pauseAccount(getApplication(), email) }
        result=null; batchResults=emptyList(); selected=emptySet(); draft=""; pendingBatch=emptyList(); pendingConfirmation=""; cancelDownloadConfirmation(); reparseTask=null; reparseExecutionTask=null; transactions=emptyList(); transactionFrom=null; transactionTo=null; transactionReason=""; transactionRequest=""; transactionTotal=0; transactionsLoading=false; transactionError=""; favorites=emptyList(); favoriteTags=emptyList(); favoritesLoading=false; pendingParseCount=0; created=""; lastLogin=""; progress=0f; progressLabel=""; expanded=-1; queueReadOnly=false; wifiOnly=false; namingTemplate="{title}_{id}_{index}"; makeFolders=false; toast=""; status="就绪。每次解析 5 积分，确认后开始。"; email=""; points=0; downloadTasks=emptyList(); downloading=false; activeUrl=""; screen=Screen.Login
    }

    /**
     * The UI is cleared before the server logout, and busy stays set until that call finishes or
     * fails.
     */
    fun logout() {clearUi(); busy=true; viewModelScope.launch { try { withContext(Dispatchers.IO){Logout(this@AppModel)()} } finally { busy=false } } }

    /**
     * Clears the session and stored sign-in, then shows the reason on the login screen in both
     * notice and message.
     */
    private fun banned(text: String) {
        clearUi(); api.clearLocal(); busy=false; notice=text; message=text
    }

    /**
     * Suspends in the caller's coroutine; only ApiException is caught, and only a message that
     * mentions a ban ends the session.
     */
    private suspend fun refreshProfile() {
        val account = email; val epoch = generation
        try {
            val p = withContext(Dispatchers.IO){RefreshProfile(this@AppModel)()}
            if (!same(account, epoch)) return
            points=p.points; created=p.created; lastLogin=p.lastLogin
            if(p.disabled) banned(p.banReason.ifBlank { "账户已封禁" })
        } catch(ex: ApiException){ if (same(account, epoch) && ex.message.orEmpty().contains("封禁")) banned(ex.message.orEmpty()) }
    }

    /** Polls the live profile of the current account until it changes, is signed out or is banned. */
    private fun watch() {
        // Only one watcher runs; each new call replaces the old one.
        watchJob?.cancel()
        val account = email
        val epoch = generation
        watchJob = viewModelScope.launch {
            // Starts at -1 for the first request; each reply's revision is sent with the next
            // request.
            var revision = -1
            // The loop stops once the session changes, which also ends a watcher left over from an
            // earlier account.
            while (isActive && same(account, epoch)) {
                try {
                    val live = withContext(Dispatchers.IO) { WatchLive(this@AppModel, revision)() }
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
                    // A failure still reaches a cancelled loop, so it stops here too.
                    if (!isActive || !same(account, epoch)) break
                    val message = ex.message.orEmpty()
                    // Ban, expired sign-in and missing account all end the session with the
                    // server's message.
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

    /**
     * The screen switches at once while the profile and the first ledger page load in the
     * background.
     */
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

    /**
     * Below Android 10 (API 29), where writing shared storage needs the storage permission.
     */
    fun needsStoragePermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * Mebibytes with one decimal: 5_242_880 bytes gives "5.0".
     */
    private fun mb(bytes: Long): String = String.format(Locale.US, "%.1f", bytes / 1_048_576.0)

    /**
     * Throttles progress to one update every 120 ms, but the final call (done reaching total)
     * always passes; state changes are launched on viewModelScope.
     */
    internal fun reportUpdate(done: Long, total: Long) {
        val now = SystemClock.elapsedRealtime()
        if (now - updateTick < 120 && done < total) return
        updateTick = now
        viewModelScope.launch {
            if (!updating) return@launch
            // -1 marks an unknown total; a finished install is not reported after updating is
            // cleared.
            updateProgress = if (total > 0) done.toFloat() / total else -1f
            updateLabel = "${mb(done)} / ${mb(total)} MB"
        }
    }

    /**
     * Skipped while a check or an install runs; the label shows the state of the current check.
     */
    fun checkUpdate() {
        if (checkingUpdate || updating) return
        checkingUpdate = true
        updateCheckLabel = "正在验证更新清单签名…"
        viewModelScope.launch {
            try {
                val checked = withContext(Dispatchers.IO) { updateFetch(this@AppModel) }
                // An update already offered is kept; dismissUpdate clears it so a later check can
                // offer one again.
                if (checked != null && update == null) update = checked
                updateCheckLabel =
                    if (checked == null) "清单验签通过，当前为最新版本"
                    else "清单签名已验证，发现 ${checked.version}"
            } catch (ex: Exception) {
                // The error text goes through Diagnostics.redact before it is shown.
                updateCheckLabel = "更新检查失败，未接受未验证清单：${Diagnostics.redact(ex.message.orEmpty())}"
            } finally {
                checkingUpdate = false
            }
        }
    }

    /**
     * Downloads the update file on IO, then asks UpdateClient to install it; any failure becomes
     * the toast and the label.
     */
    fun installUpdate() {
        val checked = update ?: return
        if (updating) return
        // Honors the wifiOnly setting: the update downloads only on an unmetered network.
        if (wifiOnly && !NetworkPolicy.unmetered(getApplication())) {
            toast = "更新遵循仅不计量网络设置，请连接后重试"
            return
        }
        updating = true
        updateLabel = "下载后将校验大小、SHA-256、包名、递增版本和应用签名"
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { InstallUpdateFile(this@AppModel, checked)() }
                UpdateClient.install(getApplication(), file, checked)
            } catch (ex: Exception) {
                toast = ex.message.orEmpty().ifBlank { "更新校验或下载失败" }
                updateLabel = toast
            } finally {
                // updating is cleared even after a failure, so the user can try again.
                updating = false
            }
        }
    }
}
