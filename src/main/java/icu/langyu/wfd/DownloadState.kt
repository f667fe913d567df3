package icu.langyu.wfd

object DownloadState {
    private val labels = mapOf(
        "queued" to "排队中", "downloading" to "下载中", "paused" to "已暂停",
        "failed" to "失败", "canceled" to "已取消", "completed" to "已完成",
    )

    /** The Chinese label the queue screen shows and filters by; an unknown state shows as is. */
    fun label(state: String) = labels[state] ?: state

    /** Finished records that "clear history" removes; failed ones may still hold partial bytes. */
    fun isHistory(state: String) = state in setOf("completed", "canceled", "failed")

    /**
     * A task still marked downloading was cut off with its process, so it comes back paused and
     * keeps its partial bytes. Queued tasks stay queued for Downloader.recoverPending.
     */
    fun recover(task: DownloadTask) =
        if (task.state == "downloading") task.copy(state = "paused", error = "下载被中断，可继续下载") else task
}
