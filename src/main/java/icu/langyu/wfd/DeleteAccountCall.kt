/*
 * Deletes the account using its password and returns the API's JSON reply.
 */
package icu.langyu.wfd

import org.json.JSONObject

suspend fun deleteAccountCall(model: AppModel, password: String, account: String): JSONObject =
    model.api.deleteAccount(password, account)
