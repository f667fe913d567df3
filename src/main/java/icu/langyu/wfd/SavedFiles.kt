package icu.langyu.wfd

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import java.net.URLConnection

/** A file saved straight from the result card: where MediaStore put it, the name it kept, its type and size. */
data class SavedFile(val uri: Uri, val name: String, val mime: String, val size: Long)

/**
 * Saves [bytes] as Download/WFD/[folder]/[name] in the public collection, published the same way
 * as a finished download. The temporary copy is removed either way.
 */
fun saveBytes(context: Context, folder: String, name: String, bytes: ByteArray): SavedFile {
    val mime = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
    val part = File.createTempFile("saved", ".part", context.cacheDir)
    try {
        part.writeBytes(bytes)
        val path = listOf(Environment.DIRECTORY_DOWNLOADS, "WFD", SafeNames.component(folder)).joinToString("/")
        val (uri, kept) = publishDownload(context, part, name, mime, path)
        return SavedFile(uri, kept, mime, bytes.size.toLong())
    } finally {
        part.delete()
    }
}

/**
 * Records files saved from [parsed] as finished downloads of the signed-in account, so the queue's
 * history can open and share them like any other download.
 */
fun addSaved(context: Context, parsed: ParseResult, title: String, files: List<SavedFile>) {
    val account = AccountKeys.normalize(AccountApi(context).email)
    if (account.isBlank()) return
    val store = DownloadQueueStore(context)
    files.forEach { file ->
        store.upsert(
            DownloadTask(
                account = account, url = "", title = title, type = file.mime.substringBefore('/'),
                referer = Parser.referer(parsed.platform, parsed.pageUrl), state = "completed",
                done = file.size, total = file.size, uri = file.uri.toString(), fileName = file.name,
                mime = file.mime, author = parsed.author, platform = parsed.platform,
                workKey = Parser.canonical(parsed.pageUrl), originalSource = parsed.pageUrl,
            ),
        )
    }
}

/** The text a failure shows to the user: its own message, with links, addresses and keys hidden. */
object Errors {
    fun message(error: Throwable) = Diagnostics.redact(error.message.orEmpty()).ifBlank { "操作失败，请稍后重试" }
}
