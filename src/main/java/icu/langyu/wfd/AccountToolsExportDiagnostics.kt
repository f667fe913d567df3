/*
 * Builds the diagnostic export text from the model and opens the create-document picker with a
 * suggested file name.
 */
package icu.langyu.wfd

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class AccountToolsExportDiagnostics(
    private val model: AppModel,
    private val createLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val exportingState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The text is stored in shared state before the launch, so it is already set when the
        // picker returns.
        exportingState.value = model.diagnosticExport()
        createLauncher.launch("wfd-diagnostics-redacted.json")
    }
}
