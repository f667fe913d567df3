/*
 * Puts the model's settings export text into shared state, then opens the create-document picker
 * with a suggested JSON file name.
 */
package icu.langyu.wfd

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class AccountToolsExportSettings(
    private val model: AppModel,
    private val createLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val exportingState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        exportingState.value = model.safeExport()
        createLauncher.launch("wfd-settings-history.json")
    }
}
