/*
 * Fetches transactions from the given offset for an account, passing the model's from, to, reason
 * and request values as read at call time.
 */
package icu.langyu.wfd

class RefreshTransactions(
    private val model: AppModel,
    private val offset: Int,
    private val account: String,
) {
    operator fun invoke() = model.api.transactions(
        offset,
        account,
        model.transactionFrom,
        model.transactionTo,
        model.transactionReason,
        model.transactionRequest,
    )
}
