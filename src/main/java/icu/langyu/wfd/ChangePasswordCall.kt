/*
 * Forwards the old, new and confirmation passwords for an account to the model's API client.
 */
package icu.langyu.wfd

suspend fun changePasswordCall(
    model: AppModel,
    old: String,
    newPassword: String,
    confirm: String,
    account: String,
) = model.api.changePassword(old, newPassword, confirm, account)
