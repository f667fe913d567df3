/*
 * Opens the document picker for an import, offering only JSON and plain-text MIME types.
 */
package icu.langyu.wfd

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

class AccountToolsOpenImport(
    private val openLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        openLauncher.launch(arrayOf("application/json", "text/plain"))
    }
}
