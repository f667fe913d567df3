package icu.langyu.wfd

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The export button's label counts the tasks that go into the file. */
internal fun WorkflowQueueScreenExportContent(tasks: List<DownloadTask>): @Composable RowScope.() -> Unit = {
    Text("导出 CSV（${tasks.size}）")
}

/** The fixed labels of the queue screen's select-all and clear buttons. */
internal object WorkflowQueueScreenLabels {
    val selectAllLabel: @Composable RowScope.() -> Unit = { Text("全选") }
    val clearHistoryLabel: @Composable RowScope.() -> Unit = { Text("清空历史") }
}
