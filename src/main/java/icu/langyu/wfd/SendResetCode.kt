/*
 * Asks the API to send a reset code to the trimmed address.
 */
package icu.langyu.wfd

internal class SendResetCode(private val model: AppModel, private val address: String) {
    suspend operator fun invoke() {
        model.api.sendResetCode(address.trim())
    }
}
