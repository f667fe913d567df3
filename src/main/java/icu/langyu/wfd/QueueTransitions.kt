/*
 * Normalizes queues for comparison and decides whether a proposed task may be queued again.
 */
package icu.langyu.wfd

object QueueTransitions {
  /**
   * Zeroing done and total and sorting by id makes the result ignore progress and input order.
   */
  fun structural(tasks: List<DownloadTask>) = tasks.map { it.copy(done = 0L, total = 0L) }.sortedBy { it.id }
  fun confirm(proposed: DownloadTask, current: DownloadTask?, account: String) = when {
    // Accounts are compared after normalizing, so a proposal for another account or with a blank
    // URL is rejected.
    AccountKeys.normalize(proposed.account) != AccountKeys.normalize(account) || proposed.url.isBlank() -> null
    // An unknown task is accepted only if it arrives paused, and it is then queued with its error
    // cleared.
    current == null -> if (proposed.state == "paused") proposed.copy(state = "queued", error = "") else null
    // A known task is queued again only when it is paused or failed and both its state and URL
    // match the proposal.
    current.state in setOf("paused", "failed") && current.state == proposed.state && current.url == proposed.url -> current.copy(state = "queued", error = "", scheduledAt = proposed.scheduledAt)
    else -> null
  }
}
