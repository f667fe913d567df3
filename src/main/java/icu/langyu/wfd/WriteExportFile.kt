package icu.langyu.wfd

import android.content.Context
import android.net.Uri

// Writes the text as UTF-8 to the chosen document; fails when it can't be opened.
internal suspend fun writeExportFile(context: Context, uri: Uri, text: String) {
    val stream = context.contentResolver.openOutputStream(uri) ?: error("无法写入所选文件")
    // use closes the writer, flushing buffered text and closing the stream.
    stream.bufferedWriter().use { it.write(text) }
}
