/*
 * Submits a password reset with address and code trimmed of surrounding whitespace, while password
 * and confirm are sent exactly as typed.
 */
package icu.langyu.wfd

class ResetPassword(
    private val model: AppModel,
    private val address: String,
    private val password: String,
    private val confirm: String,
    private val code: String,
) {
    operator fun invoke() = model.api.resetPassword(address.trim(), password, confirm, code.trim())
}
