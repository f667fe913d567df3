/*
 * Deletes one favorite by wrapping its id in a single-item list.
 */
package icu.langyu.wfd

import org.json.JSONObject

suspend fun deleteFavoriteCall(model: AppModel, id: String, account: String): JSONObject =
    model.api.deleteFavorites(listOf(id), account)
