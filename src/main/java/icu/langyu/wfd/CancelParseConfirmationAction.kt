/*
 * Builds a callback that asks the context AppModel to cancel the parse confirmation.
 */
package icu.langyu.wfd

context(model: AppModel)
val cancelParse: () -> Unit
    get() = { model.cancelParseConfirmation() }
