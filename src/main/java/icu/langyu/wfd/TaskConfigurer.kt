/*
 * Builds a mapper that changes only queued, paused or failed tasks and returns any other task
 * unchanged.
 */
package icu.langyu.wfd

/**
 * Priority is clamped, so 5 becomes 1. When first is set, order becomes the negated current time,
 * so each later call gives a smaller value.
 */
fun taskConfigurer(priority: Int, first: Boolean): (DownloadTask) -> DownloadTask = { task ->
    if (task.state !in setOf("queued", "paused", "failed")) task
    else task.copy(priority = priority.coerceIn(-1, 1), order = if (first) -System.currentTimeMillis() else task.order)
}
