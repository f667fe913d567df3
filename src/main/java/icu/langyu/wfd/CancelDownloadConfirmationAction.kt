/*
 * Builds a callback that asks the context AppModel to cancel the download confirmation.
 */
package icu.langyu.wfd

context(model: AppModel)
val cancel: () -> Unit
    get() = { model.cancelDownloadConfirmation() }
