package icu.langyu.wfd

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WorkflowQueueScreenExportAction(
    private val tasks: List<DownloadTask>,
    private val export: ManagedActivityResultLauncher<String, Uri?>,
    private val csv: MutableState<String>,
) : () -> Unit {
    /**
     * The CSV text is stored first and only then is the document picker launched, whose callback
     * writes it.
     */
    override fun invoke() {
        csv.value = queueCsv(tasks)
        export.launch("wfd-workflow-queue.csv")
    }
}

/** The listed tasks as CSV, without media addresses, in LedgerCsv's cell format. */
internal fun queueCsv(tasks: List<DownloadTask>): String {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
    val columns = listOf("created", "title", "author", "platform", "state", "done", "total", "file", "error")
    return "\uFEFF" + columns.joinToString(",") { LedgerCsv.cell(it) } + "\r\n" + tasks.joinToString("\r\n") { task ->
        listOf(
            format.format(Date(task.createdAt)), task.title, task.author, task.platform,
            DownloadState.label(task.state), task.done.toString(), task.total.toString(), task.fileName, task.error,
        ).joinToString(",") { LedgerCsv.cell(it) }
    }
}
