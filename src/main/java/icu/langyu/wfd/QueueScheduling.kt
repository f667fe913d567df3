/*
 * Selects due, queued tasks with a URL, ordered by descending priority, then order, then creation
 * time.
 */
package icu.langyu.wfd

object QueueScheduling {
  fun ready(tasks: List<DownloadTask>, now: Long) = tasks.filter { it.state == "queued" && it.url.isNotBlank() && it.scheduledAt <= now }.sortedWith(compareByDescending<DownloadTask> { it.priority }.thenBy { it.order }.thenBy { it.createdAt })
}
