/*
 * Saves a new Wi-Fi-only value right away, along with the current template text, so unsaved
 * template edits are also saved.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class AccountToolsWifiToggle(
    private val model: AppModel,
    private val templateState: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(wifiOnly: Boolean) {
        model.saveSettings(wifiOnly, AppSettings.storageTemplate(templateState.value), model.makeFolders)
    }
}
