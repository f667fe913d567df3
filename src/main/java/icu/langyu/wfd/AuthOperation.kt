/*
 * Runs an action, copying an ApiException's message to the model and always clearing busy.
 */
package icu.langyu.wfd

suspend fun authOperation(model: AppModel, action: suspend () -> Unit) {
    try { action() } catch (error: ApiException) { model.message = error.message.orEmpty() } finally { model.busy = false }
}
