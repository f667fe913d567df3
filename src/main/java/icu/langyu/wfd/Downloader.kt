package icu.langyu.wfd

import android.content.Context
import android.webkit.MimeTypeMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import okhttp3.Call
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * One worker coroutine per account takes the next ready task (QueueScheduling) and downloads it
 * through the account server's media relay into a private partial file, then saves it to the
 * public Downloads collection. Tasks run one at a time; progress goes to the queue store, which
 * the UI re-reads.
 */
object Downloader {
    private const val METERED = "当前为计量网络，已按“仅限不计量网络”暂停"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The context is kept with the job, so a new Application (as in tests) gets its own worker.
    private val workers = HashMap<String, Pair<Context, Job>>()
    private val running = ConcurrentHashMap<String, Transfer>()

    /** The reason a running transfer must stop, and its HTTP call, cancelled to cut a blocked read short. */
    private class Transfer {
        @Volatile var reason: Exception? = null
        @Volatile var call: Call? = null
        fun check() { reason?.let { throw it } }
        suspend fun sleep(millis: Long) {
            var left = millis
            while (left > 0) { check(); delay(minOf(left, 200)); left -= 200 }
            check()
        }
    }

    /**
     * Runs after DownloadQueueStore has turned interrupted tasks into paused ones. Queued tasks,
     * scheduled ones included, are re-armed; only the remembered session can fetch them.
     */
    fun recoverPending(context: Context) {
        val app = context.applicationContext
        scope.launch {
            runCatching {
                val api = AccountApi(app)
                if (api.hasSession() && DownloadQueueStore(app).list(api.email).any { it.state == "queued" }) start(app, api.email)
            }
        }
    }

    internal fun start(context: Context, email: String) {
        val app = context.applicationContext
        val account = AccountKeys.normalize(email)
        synchronized(workers) {
            val current = workers[account]
            if (current != null && current.first === app && current.second.isActive) return
            workers[account] = app to scope.launch { work(app, account) }
        }
    }

    internal fun stop(id: String, reason: Exception) {
        running[id]?.let { it.reason = reason; it.call?.cancel() }
    }

    private suspend fun work(app: Context, account: String) {
        val self = currentCoroutineContext().job
        val store = DownloadQueueStore(app)
        val api = AccountApi(app)
        try {
            while (true) {
                // Deciding to stop and leaving the map share one lock, so a run() that follows an
                // enqueue either finds this worker still going or starts a new one.
                val queued = synchronized(workers) {
                    val tasks = store.list(account).filter { it.state == "queued" && it.url.isNotBlank() }
                    // The relay serves only the signed-in account; another account's tasks wait.
                    if (tasks.isEmpty() || AccountKeys.normalize(api.email) != account) {
                        if (workers[account]?.second === self) workers.remove(account)
                        return
                    }
                    tasks
                }
                if (!NetworkPolicy.allowed(app, account)) {
                    queued.forEach { task -> store.update(account, task.id) { if (it.state == "queued") it.copy(state = "paused", error = METERED) else it } }
                    continue
                }
                val next = QueueScheduling.ready(queued, System.currentTimeMillis()).firstOrNull()
                if (next == null) delay(1_000) else download(app, store, api, next)
            }
        } catch (_: Exception) {
            // The store refused a write (read-only or full storage): the tasks keep their state.
        } finally {
            synchronized(workers) { if (workers[account]?.second === self) workers.remove(account) }
        }
    }

    private suspend fun download(app: Context, store: DownloadQueueStore, api: AccountApi, task: DownloadTask) {
        val transfer = Transfer()
        running[task.id] = transfer
        val part = partialFile(app, task.account, task.id)
        try {
            // Registered before this write, so a pause or cancel from now on reaches the transfer;
            // one that got to the store first wins.
            store.update(task.account, task.id) { if (it.state == "queued") it.copy(state = "downloading", error = "") else it }
            if (store.find(task.account, task.id)?.state != "downloading") return
            val settings = AppSettings(app, task.account)
            val mime = fetchRetrying(app, store, api, task, transfer, settings.speedLimitKib * 1024L)
            val name = SafeNames.render(settings.naming, task) + "." + extension(mime)
            val (uri, fileName) = publishDownload(app, part, name, mime, publicFolder(settings.folderMode, task))
            val size = part.length()
            deletePrivatePartial(app, task.account, task.id)
            val finish = { t: DownloadTask -> t.copy(state = "completed", done = size, total = size, uri = uri.toString(), fileName = fileName, mime = mime, error = "") }
            // Notified first, so a task seen completed has everything done.
            if (settings.notifyComplete) store.find(task.account, task.id)?.takeIf { it.state != "canceled" }?.let { notifyDownloaded(app, finish(it)) }
            store.update(task.account, task.id) { if (it.state == "canceled") it else finish(it) }
        } catch (_: DownloadPaused) {
            store.update(task.account, task.id) { if (it.state == "downloading" || it.state == "paused") it.copy(state = "paused", done = part.length()) else it }
        } catch (_: DownloadCanceled) {
            // The file may have been reopened after cancel() deleted it.
            deletePrivatePartial(app, task.account, task.id)
        } catch (e: Exception) {
            val text = when (e) {
                // retryTask sends an error naming 重新解析 (or 失效) to a re-parse for a fresh address.
                is TransferFailure -> if (e.kind == FailureKind.EXPIRED || e.kind == FailureKind.FORBIDDEN) "${e.kind.label}，请重新解析" else e.kind.label
                is ApiException -> e.message.orEmpty()
                else -> "${FailureKind.OTHER.label}：${e.message ?: e.javaClass.simpleName}"
            }
            store.update(task.account, task.id) { if (it.state == "downloading") it.copy(state = "failed", done = part.length(), error = text) else it }
        } finally {
            running.remove(task.id, transfer)
            TransferStats.values.remove(task.id)
        }
    }

    /**
     * Network, 429 and 5xx failures get three more tries, 2, 4 and 8 s apart unless Retry-After
     * asks for longer (up to a minute). Each try resumes from the partial file.
     */
    private suspend fun fetchRetrying(app: Context, store: DownloadQueueStore, api: AccountApi, task: DownloadTask, transfer: Transfer, limit: Long): String {
        var attempt = 0
        while (true) {
            try {
                return fetch(app, store, api, task, transfer, limit)
            } catch (e: TransferFailure) {
                if (!e.kind.retryable || ++attempt > 3) throw e
                transfer.sleep(e.retryAfter?.toLongOrNull()?.coerceIn(1, 60)?.times(1000) ?: (1000L shl attempt))
            }
        }
    }

    /** Fills the partial file with the task's bytes and returns their mime type. */
    private suspend fun fetch(app: Context, store: DownloadQueueStore, api: AccountApi, task: DownloadTask, transfer: Transfer, limit: Long): String {
        val part = partialFile(app, task.account, task.id).apply { parentFile?.mkdirs() }
        val tag = partialTag(part)
        // Without a stored strong validator the old bytes cannot be shown to be current.
        val offset = if (tag.exists()) part.length() else 0L
        val call = api.mediaCall(task.url, offset)
        transfer.call = call
        transfer.check()
        val response = try { call.execute() } catch (_: IOException) { transfer.check(); throw TransferFailure(FailureKind.NETWORK) }
        response.use {
            val code = response.code
            val range = ResumePolicy.range(response.header("Content-Range"))
            val etag = response.header("ETag").orEmpty()
            val append = ResumePolicy.canAppend(code, response.header("Content-Range"), offset, etag, if (tag.exists()) tag.readText() else "")
            // A 206 that is not our resume, or 416 for an offset the file no longer has: the old
            // bytes are dropped and the file is fetched again from zero.
            if (code == 416 || code == 206 && !append && range?.start != 0L) {
                deletePrivatePartial(app, task.account, task.id)
                if (offset > 0) return fetch(app, store, api, task, transfer, limit)
                throw TransferFailure(FailureKind.OTHER)
            }
            failure(code)?.let { throw TransferFailure(it, response.header("Retry-After")) }
            val body = response.body ?: throw TransferFailure(FailureKind.OTHER)
            val start = if (append) offset else 0L
            val total = range?.total ?: body.contentLength().coerceAtLeast(0L)
            if (etag.isNotBlank() && !etag.startsWith("W/")) tag.writeText(etag) else tag.delete()
            val mime = body.contentType()?.let { "${it.type}/${it.subtype}" }?.takeUnless { it == "application/octet-stream" }
                ?: when (task.type) { "image" -> "image/jpeg"; "audio" -> "audio/mpeg"; else -> "video/mp4" }
            val began = System.currentTimeMillis()
            var flushed = 0L
            var done = start
            // Under a speed limit, reads are small enough that the sleeps between them stay short.
            val buffer = ByteArray(if (limit > 0) (limit / 4).coerceIn(4_096, 65_536).toInt() else 65_536)
            FileOutputStream(part, append).use { out ->
                body.byteStream().use { input ->
                    while (true) {
                        transfer.check()
                        val n = try { input.read(buffer) } catch (_: IOException) { transfer.check(); throw TransferFailure(FailureKind.NETWORK) }
                        if (n < 0) break
                        try { out.write(buffer, 0, n) } catch (_: IOException) { throw TransferFailure(FailureKind.SPACE) }
                        done += n
                        val now = System.currentTimeMillis()
                        if (now - flushed >= 250) {
                            flushed = now
                            progress(app, store, task, done, total, done - start, now - began)
                        }
                        // Sleeps until the bytes of this attempt fit the allowed rate.
                        if (limit > 0) ((done - start) * 1000 / limit - (now - began)).takeIf { it > 0 }?.let { delay(it) }
                    }
                }
            }
            if (total > 0 && done < total) throw TransferFailure(FailureKind.NETWORK)
            return mime
        }
    }

    /** Writes done/total (throttled by the caller), the rate for TransferStats, and checks wifi-only. */
    private fun progress(app: Context, store: DownloadQueueStore, task: DownloadTask, done: Long, total: Long, bytes: Long, millis: Long) {
        val rate = bytes * 1000 / millis.coerceAtLeast(1)
        TransferStats.values[task.id] = TransferStats.Rate(rate, if (total > 0 && rate > 0) (total - done) / rate else -1)
        store.update(task.account, task.id) { if (it.state == "downloading") it.copy(done = done, total = total) else it }
        // A move to a metered network pauses the task here, keeping the bytes so far.
        if (!NetworkPolicy.allowed(app, task.account)) {
            store.update(task.account, task.id) { if (it.state == "downloading") it.copy(state = "paused", error = METERED) else it }
            throw DownloadPaused()
        }
    }

    private fun failure(code: Int) = when (code) {
        in 200..299 -> null
        401 -> FailureKind.UNAUTHORIZED
        403 -> FailureKind.FORBIDDEN
        404, 410 -> FailureKind.EXPIRED
        429 -> FailureKind.RATE_LIMIT
        in 500..599 -> FailureKind.SERVER
        else -> FailureKind.OTHER
    }

    private fun extension(mime: String) = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
        ?: mapOf("image/jpeg" to "jpg", "audio/mpeg" to "mp3", "audio/mp4" to "m4a")[mime]
        ?: mime.substringAfter('/').takeIf { it.matches(Regex("[a-z0-9]{1,5}")) } ?: "bin"
}
