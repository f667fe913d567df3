/*
 * Registers the account if asked, then logs in with the same credentials and returns the login
 * result.
 */
package icu.langyu.wfd

internal class SubmitAccount(
    private val register: Boolean,
    private val model: AppModel,
    private val address: String,
    private val password: String,
    private val confirm: String,
    private val code: String,
    private val remember: Boolean,
) {
    suspend operator fun invoke(): String {
        if (register) model.api.register(address.trim(), password, confirm, code.trim())
        // After a registration, the login always asks to be remembered.
        return model.api.login(address.trim(), password, remember || register)
    }
}
