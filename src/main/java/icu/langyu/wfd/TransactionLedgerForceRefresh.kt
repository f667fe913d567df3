package icu.langyu.wfd

/**
 * Passes true to refreshTransactions; the plain refresh calls it without arguments.
 */
context(model: AppModel)
val refreshTransactions: () -> Unit
    get() = { model.refreshTransactions(true) }
