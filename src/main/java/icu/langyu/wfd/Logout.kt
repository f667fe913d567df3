/*
 * Logs out through the model's api and returns whatever that call returns.
 */
package icu.langyu.wfd

class Logout(private val model: AppModel) {
    operator fun invoke() = model.api.logout()
}
