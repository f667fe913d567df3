/*
 * Resolves saved pending parses one by one in map iteration order. It stops early when the account
 * or epoch no longer matches or a response is not accepted. Cancellation is rethrown, and other
 * exceptions show a toast saying the ids remain saved. Busy and the pending count are reset only
 * while the same account and epoch hold.
 */
package icu.langyu.wfd

import java.util.concurrent.CancellationException

class ResumePendingParses(
    private val pending: Map<String, String>,
    private val model: AppModel,
    private val account: String,
    private val epoch: Int,
    private val store: ParseRecoveryStore,
) {
    suspend operator fun invoke() {
        try {
            for ((id, source) in pending) {
                val data = model.resolveParse(account, id, source, false)
                // Checked after the call returns, so a result arriving after the session changed
                // is never accepted.
                if (!model.same(account, epoch)) {
                    break
                }
                if (!model.acceptParseResponse(store, id, source, data)) {
                    break
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            if (model.same(account, epoch)) {
                model.toast = "查询未完成，编号仍已保存，请稍后重试"
            }
        } finally {
            if (model.same(account, epoch)) {
                model.busy = false
                model.pendingParseCount = store.list().size
            }
        }
    }
}
