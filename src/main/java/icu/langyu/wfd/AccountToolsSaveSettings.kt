/*
 * Saves the edited template text, converted by AppSettings.storageTemplate, while keeping the
 * model's current Wi-Fi-only and folder options.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class AccountToolsSaveSettings(
    private val model: AppModel,
    private val templateState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        model.saveSettings(model.wifiOnly, AppSettings.storageTemplate(templateState.value), model.makeFolders)
    }
}
