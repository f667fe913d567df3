/*
 * Builds a callback that forwards to confirmBatch on the context AppModel.
 */
package icu.langyu.wfd

context(model: AppModel)
val confirmBatch: () -> Unit
    get() = { model.confirmBatch() }
