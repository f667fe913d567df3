/*
 * Reads a backup from a URI on the IO dispatcher in 8 KB chunks, capped at 4 MB, and decodes it as
 * UTF-8. If the read succeeds, confirmImport holds the text for a later confirmation step. Any
 * failure, including a null stream or an oversized file, becomes a toast.
 */
package icu.langyu.wfd

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

suspend fun importBackup(
    context: Context,
    uri: Uri,
    confirmImport: MutableState<String?>,
    model: AppModel,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            val text = context.contentResolver.openInputStream(uri)?.use { stream ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                while (true) {
                    val read = stream.read(chunk)
                    if (read < 0) break
                    // The size is checked before the write, so exactly 4,194,304 bytes passes and
                    // one more byte fails.
                    require(buffer.size() + read <= 4 * 1024 * 1024) { "文件超过 4 MB" }
                    buffer.write(chunk, 0, read)
                }
                buffer.toString("UTF-8")
            }
            text ?: error("无法打开文件")
        }
    }
        .onSuccess { text -> confirmImport.value = text }
        .onFailure { error -> if (error is CancellationException) throw error; model.toast = "读取备份失败：${error.message.orEmpty()}" }
}
