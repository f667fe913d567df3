/*
 * Builds a callback that calls refreshTransactions(true) on the context AppModel.
 */
package icu.langyu.wfd

context(model: AppModel)
val loadMoreTransactions: () -> Unit
    get() = { model.refreshTransactions(true) }
