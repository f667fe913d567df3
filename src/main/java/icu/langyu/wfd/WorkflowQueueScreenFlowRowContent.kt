/*
 * Builds the queue screen's row of three text buttons: select all, clear history and export. Each
 * click handler is a separate action object that receives tasks together with the shared picked,
 * clearConfirm, export or csv state, so this class only wires that state to them and gates
 * clearing on model.queueReadOnly.
 */
package icu.langyu.wfd

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@OptIn(ExperimentalLayoutApi::class)
class WorkflowQueueScreenFlowRowContent(
    private val model: AppModel,
    private val tasks: List<DownloadTask>,
    private val picked: MutableState<Set<String>>,
    private val clearConfirm: MutableState<Boolean>,
    private val export: ManagedActivityResultLauncher<String, Uri?>,
    private val csv: MutableState<String>,
) {
    @Composable
    operator fun invoke(flowRow: FlowRowScope) {
        TextButton(onClick = WorkflowQueueScreenSelectAllAction(tasks, picked), content = WorkflowQueueScreenLabels.selectAllLabel)
        // Remembered with no keys, so later recompositions reuse the action built with the first
        // clearConfirm seen here.
        val openClearConfirm = remember { WorkflowQueueScreenClearConfirmAction(clearConfirm) }
        TextButton(onClick = openClearConfirm, enabled = !model.queueReadOnly, content = WorkflowQueueScreenLabels.clearHistoryLabel)
        TextButton(onClick = WorkflowQueueScreenExportAction(tasks, export, csv), content = WorkflowQueueScreenExportContent(tasks))
    }
}
