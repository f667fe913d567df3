/*
 * Shows the download queue as a scrolling list with a header for filters, sorting, selection and
 * CSV export, plus confirmation pages for recovery, clearing and cancelling a single task. Tasks
 * come from the model, pass through the text, platform, state and date filters, and are then
 * sorted by the chosen key. Local UI state is held in remembered variables and handed down to
 * WorkflowQueueHeader and WorkflowQueueItem as value and setter pairs. The export callback writes
 * whatever csvExport holds when the document is created, so the header must store the text through
 * setCsvExport before it launches the picker.
 */
package icu.langyu.wfd

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable fun WorkflowQueueScreen(model: AppModel) {
    // Filters and the selection are keyed on the account email, so they reset when the account
    // changes. The sort order and the last exported CSV text are not keyed and carry over.
    var search by remember(model.email) { mutableStateOf("") }
    var platform by remember(model.email) { mutableStateOf("") }
    // "全部" is the value that turns the state filter off; any other value must equal
    // DownloadState.label of a task for that task to stay.
    var state by remember(model.email) { mutableStateOf("全部") }
    var from by remember(model.email) { mutableStateOf("") }
    var to by remember(model.email) { mutableStateOf("") }
    // Only the three keys matched below change the order; any other key, including this default,
    // sorts newest first.
    var sort by remember { mutableStateOf("date-desc") }
    var csvExport by remember { mutableStateOf("") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null uri means the user closed the document picker without choosing, so nothing is
    // written; the export coroutine runs in the composition scope.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) scope.launch { exportToFile(context, uri, csvExport, model) }
    }
    // Holds task ids. Ids of tasks that are filtered out or removed stay in the set until the
    // account changes.
    var picked by remember(model.email) { mutableStateOf(emptySet<String>()) }
    var clearConfirm by remember { mutableStateOf(false) }
    var recoveryConfirm by remember { mutableStateOf(false) }
    // The task waiting for cancel confirmation; null means that page is not shown.
    var cancelConfirm by remember { mutableStateOf<DownloadTask?>(null) }
    // Poll the download task list every second while the screen is shown.
    LaunchedEffect(model.email) {
        while (isActive) {
            model.refreshDownloadTasks()
            delay(1_000)
        }
    }
    val fromDate = DateRange.millis(from)
    val toDate = DateRange.millis(to)
    // A non-blank date that DateRange.millis turns into null, or a start later than the end, marks
    // the range invalid, and the filter below then drops every task.
    val invalidRange = from.isNotBlank() && fromDate == null ||
        to.isNotBlank() && toDate == null ||
        fromDate != null && toDate != null && fromDate > toDate
    // The end date is inclusive, so tasks are kept up to the start of the following day.
    val filtered = model.downloadTasks.filter { task ->
        !invalidRange && (search.isBlank() || listOf(task.title, task.author, task.workKey, task.fileName).any { it.contains(search, true) }) &&
            (platform.isBlank() || PlatformNames.matches(task.platform, platform)) &&
            (state == "全部" || DownloadState.label(task.state) == state) &&
            (fromDate == null || task.createdAt >= fromDate) &&
            (toDate == null || task.createdAt < DateRange.nextDay(toDate))
    }
    // For progress-desc, a task with 50 of 200 done scores 0.25, while a task with total 0 scores
    // -1 and sorts after any task with a known size; ties in size or progress fall back to newest
    // first.
    val tasks = when (sort) {
        "date-asc" -> filtered.sortedBy { it.createdAt }
        "size-desc" -> filtered.sortedWith(compareByDescending<DownloadTask> { it.total }.thenByDescending { it.createdAt })
        "progress-desc" -> filtered.sortedWith(compareByDescending<DownloadTask> { if (it.total > 0) it.done.toDouble() / it.total else -1.0 }.thenByDescending { it.createdAt })
        else -> filtered.sortedByDescending { it.createdAt }
    }
    // Keeps display order and counts only picked tasks that are visible under the current filters.
    val selectedTasks = tasks.filter { it.id in picked }
    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            WorkflowQueueHeader(
                model, tasks, search, { search = it }, platform, { platform = it }, state, { state = it },
                from, { from = it }, to, { to = it }, sort, { sort = it }, selectedTasks, picked, { picked = it },
                exportCsv = exportLauncher,
                recover = { recoveryConfirm = true },
                clear = { clearConfirm = true },
                dateError = invalidRange,
                setCsvExport = { csvExport = it },
                csvExport = csvExport
            )
        }
        // Keying rows by id keeps each row tied to its task when polling replaces the list or the
        // sort order changes.
        items(tasks, key = { it.id }) { task ->
            WorkflowQueueItem(model, task, picked, {
                picked = if (task.id in picked) picked - task.id else picked + task.id
            }, { cancelConfirm = it })
        }
    }
    // Each confirm action gets a callback that closes its page, so the page stays open until the
    // action calls back.
    if (recoveryConfirm) AppPage(
        onDismiss = { recoveryConfirm = false },
        title = { Text(PAGE_QUEUE_RECOVERY_TITLE) },
        content = { Text(PAGE_QUEUE_RECOVERY_BODY) },
        confirm = { TextButton(onClick = { recoverInterruptedTasks(model) { recoveryConfirm = false } }) { Text(PAGE_QUEUE_RECOVERY_BUTTON) } },
        dismiss = { TextButton(onClick = { recoveryConfirm = false }) { Text(ACTION_CANCEL) } },
    )
    if (clearConfirm) AppPage(
        onDismiss = { clearConfirm = false },
        title = { Text(PAGE_QUEUE_CLEAR_TITLE) },
        content = { Text(PAGE_QUEUE_CLEAR_BODY) },
        confirm = { TextButton(onClick = { clearFinishedTasks(model) { clearConfirm = false } }) { Text(ACTION_DELETE) } },
        dismiss = { TextButton(onClick = { clearConfirm = false }) { Text(ACTION_CANCEL) } },
    )
    // The page shows the task as captured when cancel was requested, and uses the file name when
    // the title is blank.
    cancelConfirm?.let { task ->
        AppPage(
            onDismiss = { cancelConfirm = null },
            title = { Text("取消并清理下载临时数据") },
            content = { Text("取消“${task.title.ifBlank { task.fileName }}”任务并删除其未完成的临时下载数据？已保存的完成文件不会删除。") },
            confirm = { TextButton(onClick = { cancelDownloadTask(model, task) { cancelConfirm = null } }) { Text("取消并清理") } },
            dismiss = { TextButton(onClick = { cancelConfirm = null }) { Text("保持任务") } },
        )
    }
}
