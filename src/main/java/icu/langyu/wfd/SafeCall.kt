/*
 * Runs the wrapped call and returns its JSON result as is.
 */
package icu.langyu.wfd

import org.json.JSONObject

class SafeCall(private val call: () -> JSONObject) {
    operator fun invoke(): JSONObject = call()
}
