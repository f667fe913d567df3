/*
 * Fetches a live profile from the API for the given revision.
 */
package icu.langyu.wfd

internal class WatchLive(
    private val model: AppModel,
    private val revision: Int,
) {
    suspend operator fun invoke(): LiveProfile = model.api.watch(revision)
}
