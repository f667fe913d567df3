package icu.langyu.wfd

import android.content.Context

/**
 * AppModel's entry to the download engine. Every change is written to the queue store before a
 * running transfer is stopped, so the worker's last write never undoes the user's choice.
 */
object DownloadService {
    /** Starts the account's worker for newly queued tasks; it takes every ready task in turn. */
    fun run(context: Context, email: String, ids: List<String>) {
        if (email.isNotBlank() && ids.isNotEmpty()) Downloader.start(context, email)
    }

    /** Stops the task, keeping its partial bytes for a resume. */
    fun pauseOne(context: Context, email: String, id: String) {
        DownloadQueueStore(context).update(email, id, ::paused)
        Downloader.stop(id, DownloadPaused())
    }

    fun pauseAccount(context: Context, email: String) {
        if (email.isBlank()) return
        val store = DownloadQueueStore(context)
        store.list(email).filter { it.state == "queued" || it.state == "downloading" }.forEach {
            store.update(email, it.id, ::paused)
            Downloader.stop(it.id, DownloadPaused())
        }
    }

    /** Stops the task for good and deletes its partial bytes; a completed file is left alone. */
    fun cancel(context: Context, email: String, id: String) {
        DownloadQueueStore(context).update(email, id) {
            if (it.state == "completed") it else it.copy(state = "canceled", done = 0L, error = "")
        }
        Downloader.stop(id, DownloadCanceled())
        deletePrivatePartial(context, email, id)
    }

    private fun paused(task: DownloadTask) =
        if (task.state == "queued" || task.state == "downloading") task.copy(state = "paused", error = "") else task
}
