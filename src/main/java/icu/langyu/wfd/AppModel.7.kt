package icu.langyu.wfd

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class AppModel(private val app: Application) : AndroidViewModel(app) {
    private val queueStore = DownloadQueueStore(app)

    private fun configureTaskUpdate(priority: Int, moveToFront: Boolean): (DownloadTask) -> DownloadTask = { t ->
        if (!t.state.isTerminalDownloadState) {
            // Terminal tasks are returned unchanged. Otherwise an orderSequence of 0 puts the task
            // at the front, and false keeps its current position.
            t.copy(priority = priority, orderSequence = if (moveToFront) 0 else t.orderSequence, updatedAt = System.currentTimeMillis())
        } else {
            t
        }
    }

    fun bulkResume(tasks: List<DownloadTask>) {
        proposeDownloads(tasks.filter { it.state in setOf("paused", "failed") && it.url.isNotBlank() })
    }

    fun bulkRetry(tasks: List<DownloadTask>) {
        // Tasks whose error carries the markers that retryTask sends to requestReparse are
        // skipped, because a plain retry cannot recover them.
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
        // Completed or canceled tasks get a fresh id and reset counters, so the old record stays
        // and the copy starts from zero as paused.
        val retried = if (task.state in setOf("completed", "canceled")) {
            task.copy(id = java.util.UUID.randomUUID().toString(), state = "paused", downloadedBytes = 0L, totalBytes = 0L, error = "", updatedAt = System.currentTimeMillis())
        } else task
        proposeDownloads(listOf(retried))
    }

    fun cancelTask(task: DownloadTask) {
        // Tasks from another account are ignored; the comparison uses the normalized email.
        if (task.account != AccountKeys.normalize(email) ) return
        runCatching { DownloadService.cancel(app, email, task.id) }.onFailure { setToast(it.message.orEmpty()) }
        refreshDownloadTasks()
    }

    fun clearDownloadHistory() {
        runCatching {
            // clearHistory returns the removed records. Only non-completed ones have their private
            // partial file deleted.
            queueStore.clearHistory(email).filterNot { it.state == "completed" }
                .forEach {
                    deletePrivatePartial(app, it.account, it.id)
                }
        }.onFailure {
            setToast(it.message.orEmpty())
        }
        refreshDownloadTasks()
    }

    fun configureTask(task: DownloadTask, priority: Int = task.priority, first: Boolean = false) {
        if (task.account != AccountKeys.normalize(email) || task.url.isBlank()) return
        runCatching {
            queueStore.update(email, task.id, configureTaskUpdate(priority, first))
        }.onFailure { setToast(it.message.orEmpty()) }
        refreshDownloadTasks()
    }

    fun shareTask(task: DownloadTask) {
        if (task.account != AccountKeys.normalize(email)) return
        if (!shareDownload(app, task)) {
            setToast("文件不存在或无法授予分享读取权限")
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
            setToast("设置已保存")
        }.onFailure { setToast(it.message.orEmpty()) }
    }

    fun openTask(task: DownloadTask) {
        if (task.account != AccountKeys.normalize(email)) return
        if (!openDownload(app, task)) {
            setToast("文件暂时无法打开")
        }
    }

    fun restoreQueue(): Boolean {
        if (email.isBlank() || downloadTasks.any { it.state == "queued" || it.state == "downloading" }) {
            return setToast("请先暂停全部任务").let { false }
        }
        // A throwing restore counts the same as having no valid backup.
        val ok = runCatching { queueStore.restoreBackup(email) }.getOrDefault(false)
        refreshDownloadTasks()
        setToast(if (ok) "已恢复有效备份，任务保持暂停；损坏原始数据仍保留" else "没有可恢复的有效备份，损坏原始数据仍受保护")
        return ok
    }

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
            // If the new settings make the network policy disallow downloads, running tasks are
            // paused at once.
            loadSettings(); if (!NetworkPolicy.allowed(app, email)) pauseAll()
            setToast("设置已保存")
        }.onFailure { setToast(it.message.orEmpty()) }
    }

    fun safeExport(): String = SafeBackup.export(email, AppSettings(app, email).export(), downloadTasks)
    fun safeImport(text: String) {
        if (email.isBlank() || downloadTasks.any { it.state == "queued" || it.state == "downloading" }) return setToast("请先登录并暂停全部任务")
        runCatching {
            // Validation runs before the read-only check and before any write. Records are
            // imported before settings, so a failing records import leaves the settings untouched.
            val (settings, queue) = SafeBackup.validate(text, email)
            if (queueReadOnly) throw ApiException("记录只读保护中，请先恢复备份")
            queueStore.importRecords(email, queue)
            AppSettings(app, email).import(settings)
            loadSettings(); refreshDownloadTasks()
            setToast("已导入，记录均暂停且不含临时媒体地址；需要确认重新解析后下载")
        }.onFailure { setToast("导入失败：${it.message.orEmpty()}") }
    }
    fun diagnosticExport(): String = Diagnostics.export(downloadTasks)
}
