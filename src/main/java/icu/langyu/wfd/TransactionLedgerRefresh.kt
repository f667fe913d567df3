/*
 * Builds a callback that calls refreshTransactions with its default argument on the context
 * AppModel.
 */
package icu.langyu.wfd

context(model: AppModel)
val refreshLedger: () -> Unit
    get() = { model.refreshTransactions() }
