/*
 * Writes export text to the chosen document on the IO dispatcher and reports success or failure
 * through the model's toast.
 */
package icu.langyu.wfd

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportToFile(context: Context, uri: Uri, text: String, model: AppModel) {
    // Any error from the write, including a document that can't be opened, becomes the failure
    // toast.
    runCatching {
        withContext(Dispatchers.IO) {
            writeExportFile(context, uri, text)
        }
    }.onSuccess {
        model.toast = "文件已导出"
    }.onFailure {
        model.toast = "导出失败"
    }
}
