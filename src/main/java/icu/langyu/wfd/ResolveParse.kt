/*
 * Wraps a parse request for one source and id under an account as a no-argument function returning
 * the api's JSON.
 */
package icu.langyu.wfd

import org.json.JSONObject

class ResolveParse(
    private val model: AppModel,
    private val source: String,
    private val id: String,
    private val account: String,
) : () -> JSONObject {
    override fun invoke(): JSONObject = model.api.parse(source, id, account)
}
