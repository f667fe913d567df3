package icu.langyu.wfd

internal const val PAGE_QUEUE_RECOVERY_TITLE = "恢复任务记录"
internal const val PAGE_QUEUE_RECOVERY_BODY = "从最近的有效备份恢复任务记录？损坏的原始数据会保留。"
internal const val PAGE_QUEUE_RECOVERY_BUTTON = "恢复"
internal const val PAGE_QUEUE_CLEAR_TITLE = "清空下载历史"
internal const val PAGE_QUEUE_CLEAR_BODY = "清空已完成、失败和已取消的记录？已保存的文件不会删除。"
internal const val ACTION_CANCEL = "取消"
internal const val ACTION_DELETE = "删除"

/** Restores the damaged record from its newest valid backup, then closes the page. */
internal fun recoverInterruptedTasks(model: AppModel, done: () -> Unit) {
    model.restoreQueue()
    done()
}

/** Removes the finished, failed and canceled records, then closes the page. */
internal fun clearFinishedTasks(model: AppModel, done: () -> Unit) {
    model.clearDownloadHistory()
    done()
}

/** Cancels the task, which also drops its partial bytes, then closes the page. */
internal fun cancelDownloadTask(model: AppModel, task: DownloadTask, done: () -> Unit) {
    model.cancelTask(task)
    done()
}
