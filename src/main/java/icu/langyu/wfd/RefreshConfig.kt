/*
 * Fetches the public config through the model's api; any Throwable, including Errors, is swallowed
 * and yields null.
 */
package icu.langyu.wfd

import org.json.JSONObject

class RefreshConfig(private val model: AppModel) {
    operator fun invoke(): JSONObject? {
        return try {
            model.api.publicConfig()
        } catch (_: Throwable) {
            null
        }
    }
}
