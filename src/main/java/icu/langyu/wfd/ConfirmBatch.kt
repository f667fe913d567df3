/*
 * Resolves links one at a time for a given account and epoch. Each request is recorded in the
 * recovery store before it is sent. The batch stops when it is cancelled, when the account or
 * epoch changes, or when a response is rejected.
 */
package icu.langyu.wfd

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun confirmBatch(
    model: AppModel,
    links: List<String>,
    account: String,
    epoch: Int,
    recovery: ParseRecoveryStore,
    replacement: DownloadTask?,
) {
    try {
        for ((index, link) in links.withIndex()) {
            currentCoroutineContext().ensureActive()
            if (model.batchCancelled || !model.same(account, epoch)) break
            val requestId = UUID.randomUUID().toString()
            // The request is stored before it is sent, so an unfinished parse keeps its id, its
            // link and any replacement task.
            recovery.put(requestId, link, replacement?.id.orEmpty(), replacement?.state.orEmpty())
            model.status = "正在解析 ${index + 1}/${links.size}；请求 ${requestId.take(8)}"
            val response = model.resolveParse(account, requestId, link, true)
            // Recheck after the await; a changed account or epoch drops this response.
            if (!model.same(account, epoch)) break
            if (!model.acceptParseResponse(recovery, requestId, link, response)) break
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation ends the batch instead of showing a failure
        // toast.
        throw cancelled
    } catch (error: Exception) {
        if (model.same(account, epoch)) model.toast = Diagnostics.redact(error.message.orEmpty()).ifBlank { "请求未完成，已保存请求编号" }
    } finally {
        // Cleanup runs only while the same account and epoch hold; the pending count is taken from
        // what the recovery store still lists.
        if (model.same(account, epoch)) {
            model.busy = false
            model.pendingParseCount = recovery.list().size
            model.reparseExecutionTask = null
        }
    }
}
