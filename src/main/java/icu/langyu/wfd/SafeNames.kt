/*
 * Builds folder and file names from task fields, with reserved and control characters replaced in
 * each component.
 */
package icu.langyu.wfd

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SafeNames {
  fun folder(task: DownloadTask) = listOf(task.platform, task.author).filter { it.isNotBlank() }.joinToString("/") { component(it) }.ifBlank { "媒体" }
  /**
   * Reserved characters become underscores, and outer spaces and dots are trimmed; a blank result
   * falls back to a fixed name before the cut to 80 characters.
   */
  fun component(value: String) = value.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim(' ', '.').ifBlank { "未命名" }.take(80)
  fun render(template: String, task: DownloadTask): String {
    val values = mapOf(
      "author" to task.author,
      "title" to task.title,
      "id" to task.workKey.substringAfterLast('/').ifBlank { task.id.take(8) },
      "date" to SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(task.createdAt)),
      "index" to task.selector.replace(':', '_')
    )
    // The whole rendered string is sanitized as one component, so any slash in it becomes an
    // underscore.
    return component(Regex("\\{(author|title|id|date|index)\\}").replace(template) { values[it.groupValues[1]] ?: "" })
  }
}
