/*
 * Wraps a parse status lookup for an id and account as a no-argument function returning JSON.
 */
package icu.langyu.wfd

import org.json.JSONObject

class ResolveParseStatus(
    private val model: AppModel,
    private val id: String,
    private val account: String,
) : () -> JSONObject {
    override fun invoke(): JSONObject = model.api.parseStatus(id, account)
}
