/*
 * Fetches the current session as a string from the model's API client.
 */
package icu.langyu.wfd

suspend fun currentSessionFetch(model: AppModel): String = model.api.currentSession()
