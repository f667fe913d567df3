package icu.langyu.wfd

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

class AppModel(application: Application) : AndroidViewModel(application) {
    private var codeJob: Job? = null
    private var parseJob: Job? = null
    internal var reparseExecutionTask: DownloadTask? = null

    private fun startCountdown() {
        // Cancel the old countdown so two loops never decrement codeLeft together.
        codeJob?.cancel()
        codeLeft = 60
        codeJob = viewModelScope.launch { while (codeLeft > 0) { delay(1000); codeLeft -= 1 } }
    }

    fun closeResult() { result = null; selected = emptySet(); expanded = -1; status = "已关闭当前结果；批次列表仍可选择" }

    fun fillDraftFromResult() { val it = result ?: return; draft = it.sourceText.ifBlank { it.pageUrl } }

    fun piecesOf(item: MediaItem) = item.pieces.ifEmpty { listOf(item) }

    fun pieceKey(group: Int, part: Int) = "$group:$part"

    /**
     * Keys are "group:part", so the second piece of the first post is "0:1".
     */
    fun pieceKeysOf(items: List<MediaItem>) = items.flatMapIndexed { group, item -> piecesOf(item).indices.map { pieceKey(group, it) } }.toSet()

    fun toggleExpand(index: Int) { expanded = if (expanded == index) -1 else index }

    fun togglePiece(group: Int, part: Int) { val key = pieceKey(group, part); selected = if (key in selected) selected - key else selected + key }

    fun togglePost(index: Int) {
        val item = result?.items?.getOrNull(index) ?: return
        val keys = piecesOf(item).indices.map { pieceKey(index, it) }.toSet()
        // If every piece is already selected, the post is cleared; otherwise all its pieces are
        // added.
        selected = if (keys.all { it in selected }) selected - keys else selected + keys
    }

    fun postChecked(index: Int): Boolean {
        val item = result?.items?.getOrNull(index) ?: return false
        val indices = piecesOf(item).indices
        if (indices.isEmpty()) return true
        return indices.all { pieceKey(index, it) in selected }
    }

    /**
     * A partial selection becomes a full one; only an exact full selection clears.
     */
    fun toggleSelectAll() { val keys = pieceKeysOf(result?.items.orEmpty()); selected = if (selected == keys) emptySet() else keys }

    fun selectBatchResult(index: Int) { result = batchResults.getOrNull(index); expanded = -1; selected = pieceKeysOf(result?.items.orEmpty()) }

    fun parse(raw: String) {
        if (serviceBlock.isNotBlank()) { toast = serviceBlock; return }
        if (busy || email.isBlank()) return
        val links = try { Parser.batch(raw) } catch (err: Exception) { toast = err.message.orEmpty(); return }
        val downloadedKeys = downloadTasks.map { it.workKey }.toSet()
        val previousKeys = downloadedKeys + batchResults.map { Parser.canonical(it.pageUrl) }
        val repeated = links.any { Parser.canonical(it) in previousKeys }
        pendingBatch = links
        pendingConfirmation = buildString {
            if (repeated) append("检测到已解析或已下载的作品，再次解析会再次收费。")
            // The estimate is 5 points per link, so 3 links show 15.
            append("共 ").append(links.size).append(" 条去重后的具体作品，预计最多消耗 ").append(links.size * 5)
            append(" 积分。逐条解析；取消仅停止后续请求；选择结果后再下载。确认开始？")
        }
    }

    fun cancelParseConfirmation() { pendingConfirmation = ""; pendingBatch = emptyList(); reparseTask = null }
    fun confirmParse() = confirmBatch()

    fun confirmBatch() {
        val replace = reparseTask
        // A reparse rebuilds its links from the task's original source; if that fails, the
        // confirmation is dropped and nothing runs.
        val links = replace?.let { try { Parser.batch(it.originalSource) } catch (err: Exception) { cancelParseConfirmation(); toast = err.message.orEmpty(); return } } ?: pendingBatch
        if (links.isEmpty() || busy || email.isBlank()) return
        // This also clears reparseTask, which is why it was captured in replace first.
        cancelParseConfirmation()
        val recovery = ParseRecoveryStore(getApplication<Application>(), email)
        // A pending recovery entry means an earlier paid request has an unknown outcome, so no new
        // batch starts until it is queried.
        if (recovery.list().isNotEmpty()) {
            toast = "有尚未确定的请求，请先查询，避免重复付费"
            pendingParseCount = recovery.list().size
            return
        }
        reparseExecutionTask = replace
        batchCancelled = false
        busy = true
        // Capture the account and generation now so the job keeps the values it was confirmed
        // with, even if they change later.
        val batchAccount = email
        val batchGeneration = generation
        parseJob = viewModelScope.launch { runConfirmBatch(links, batchAccount, batchGeneration, recovery, replace) }
    }

    /**
     * This only sets a flag; the request in flight still finishes.
     */
    fun cancelBatch() { batchCancelled = true; status = "已停止后续作品；当前请求仍会处理并保留结果" }

    // Runs the call on the IO dispatcher; any failure other than cancellation yields null.
    private suspend fun safeCall(block: () -> JSONObject): JSONObject? = try {
        // Check cancellation before dispatching so a cancelled batch never starts another request.
        currentCoroutineContext().ensureActive()
        withContext(Dispatchers.IO) { block() }
    } catch (error: CancellationException) { throw error } catch (_: Exception) { null }

}
