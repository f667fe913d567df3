/*
 * Writes the prepared CSV text as UTF-8 to a document the user chose, doing the I/O on the IO
 * dispatcher. It reports success or failure through the model's toast.
 */
package icu.langyu.wfd

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ledgerExport(context: Context, uri: Uri, csv: MutableState<String>, model: AppModel) {
    runCatching {
        withContext(Dispatchers.IO) {
            // If the resolver gives no stream, the code raises an error, so that case also ends in
            // the failure toast.
            context.contentResolver.openOutputStream(uri)?.bufferedWriter(Charsets.UTF_8)
                ?.use { it.write(csv.value) } ?: error("无法写入文件")
        }
    }.onSuccess { model.toast = "已导出当前已加载的筛选明细" }
        .onFailure { model.toast = "CSV 导出失败" }
}
