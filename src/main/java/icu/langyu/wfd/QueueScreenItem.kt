/*
 * Renders the header of the download queue screen in Compose: a title, a warning for locked
 * accounts, filter and sort inputs, result counts and two rows of bulk actions. Filtering and
 * selection are not computed here. The task lists, the date-error flag and the current values
 * arrive from outside, and this code only displays them and writes user edits back.
 * WorkflowQueueHeader turns plain values and setters into the state objects QueueScreenItem
 * expects. Its two confirmation states start false, and their lambdas call recover or clear only
 * when given true.
 */
package icu.langyu.wfd

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * All state lives in the constructor arguments. Reading each MutableState's value during
 * composition makes the header recompose when that value changes.
 */
@OptIn(ExperimentalLayoutApi::class)
// 下载队列/历史页：筛选→结果→批量勾选操作。
internal class QueueScreenItem(
    private val model: AppModel,
    private val search: MutableState<String>,
    private val platform: MutableState<String>,
    private val status: MutableState<String>,
    private val from: MutableState<String>,
    private val to: MutableState<String>,
    private val dateError: Boolean,
    private val tasks: List<DownloadTask>,
    private val chosen: List<DownloadTask>,
    private val recoveryConfirm: MutableState<Boolean>,
    private val sort: MutableState<String>,
    private val picked: MutableState<Set<String>>,
    private val clearConfirm: MutableState<Boolean>,
    private val export: ManagedActivityResultLauncher<String, Uri?>,
    private val csv: MutableState<String>,
) {
    /**
     * Because this is an operator, an instance is called like a function, as WorkflowQueueHeader
     * does with (this).
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            SectionHeading("下载任务与历史", model.email)
            Text("重启和退出登录后保持暂停；导入的记录需重新解析。清空历史不删除已保存文件。", style = MaterialTheme.typography.bodyMedium)
            // The read-only flag gates this warning and its button. It also suppresses the
            // empty-list hint at the end, because an empty list for a locked account does not mean
            // there are no records.
            if (model.queueReadOnly) {
                Text("当前账户记录损坏，已保留原始内容并锁定只读。列表为空不代表记录被清空。", color = MaterialTheme.colorScheme.error)
                // The button only raises the flag. Any confirmation and the actual recovery happen
                // wherever recoveryConfirm is observed.
                TextButton(onClick = { recoveryConfirm.value = true }) { Text("清除此损坏记录并解除锁定") }
            }
            OutlinedTextField(search.value, { search.value = it }, Modifier.fillMaxWidth(), label = { Text("搜索标题") })
            // In each pair the first string is the value stored in platform and the second is the
            // label shown.
            ChoiceField(
                "平台筛选",
                platform.value,
                listOf("" to "全部", "douyin" to "抖音", "kuaishou" to "快手", "twitter" to "X"),
                { platform.value = it },
            )
            // Every label maps to itself, so the status filter stores the displayed Chinese text,
            // including the "all" option. Any matching code must compare against these exact
            // strings.
            ChoiceField(
                "状态筛选",
                status.value,
                listOf("全部", "下载中", "已暂停", "失败", "排队中", "已完成", "已取消").map { it to it },
                { status.value = it },
            )
            // Only these four keys are offered, so sort.value changes only to one of them from
            // here.
            ChoiceField(
                "排序",
                sort.value,
                listOf(
                    "date-desc" to "日期：最新优先",
                    "date-asc" to "日期：最早优先",
                    "size-desc" to "文件大小",
                    "progress-desc" to "下载进度",
                ),
                { sort.value = it },
            )
            // Dates stay raw strings. Whether the range is valid is decided elsewhere and arrives
            // as dateError.
            DateField("起始日期", from.value, { from.value = it }, Modifier.fillMaxWidth())
            DateField("截止日期", to.value, { to.value = it }, Modifier.fillMaxWidth())
            if (dateError) Text("请填写有效日期范围", color = MaterialTheme.colorScheme.error)
            // Both counts come straight from the lists passed in; for example, 12 filtered tasks
            // with 3 ticked shows 12 and 3.
            Text("筛选 ${tasks.size} 个 · 已选 ${chosen.size} 个")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Passes on the selection, the clear flag, the export launcher and the CSV state
                // so that row can change the selection, request clearing and start an export.
                queueActionButtons(model, tasks, picked, clearConfirm, export, csv)
            }
            // An empty chosen list switches this row to account-wide actions.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) { chosenActions(chosen, model) }
            Text("批量重试只重试已有有效地址；过期任务需要逐项明确确认重新解析与费用。", style = MaterialTheme.typography.bodyMedium)
            if (tasks.isEmpty() && !model.queueReadOnly) Text("当前筛选下没有记录")
        }
    }
}

/**
 * The queue screen's header: QueueScreenItem over the screen's own values, each change going to
 * its setter. The confirmation flags are only ever raised here.
 */
@Composable
internal fun LazyItemScope.WorkflowQueueHeader(
    model: AppModel,
    tasks: List<DownloadTask>,
    search: String, setSearch: (String) -> Unit,
    platform: String, setPlatform: (String) -> Unit,
    status: String, setStatus: (String) -> Unit,
    from: String, setFrom: (String) -> Unit,
    to: String, setTo: (String) -> Unit,
    sort: String, setSort: (String) -> Unit,
    chosen: List<DownloadTask>, picked: Set<String>, setPicked: (Set<String>) -> Unit,
    exportCsv: ManagedActivityResultLauncher<String, Uri?>,
    recover: () -> Unit,
    clear: () -> Unit,
    dateError: Boolean,
    setCsvExport: (String) -> Unit,
    csvExport: String,
) = QueueScreenItem(
    model,
    WorkflowQueueScreenState(search, setSearch),
    WorkflowQueueScreenState(platform, setPlatform),
    WorkflowQueueScreenState(status, setStatus),
    WorkflowQueueScreenState(from, setFrom),
    WorkflowQueueScreenState(to, setTo),
    dateError,
    tasks,
    chosen,
    WorkflowQueueScreenState(false) { if (it) recover() },
    WorkflowQueueScreenState(sort, setSort),
    WorkflowQueueScreenState(picked, setPicked),
    WorkflowQueueScreenState(false) { if (it) clear() },
    exportCsv,
    WorkflowQueueScreenState(csvExport, setCsvExport),
)(this)

/**
 * This wrapper builds WorkflowQueueScreenFlowRowContent and invokes it with the current
 * FlowRowScope as receiver.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.queueActionButtons(
    model: AppModel,
    tasks: List<DownloadTask>,
    picked: MutableState<Set<String>>,
    clearConfirm: MutableState<Boolean>,
    export: ManagedActivityResultLauncher<String, Uri?>,
    csv: MutableState<String>,
) = WorkflowQueueScreenFlowRowContent(model, tasks, picked, clearConfirm, export, csv)(this)

/**
 * Bulk buttons for the chosen tasks; with none chosen they act on every task of the account.
 * Resume and retry go through the download confirmation like a single task does.
 */
@Composable
internal fun chosenActions(chosen: List<DownloadTask>, model: AppModel) {
    // The branch depends only on whether chosen is empty, not on how many tasks the filter shows.
    if (chosen.isEmpty()) {
        TextButton(onClick = model::pauseAll) { Text("全部暂停") }
        TextButton(onClick = model::resumeAll) { Text("全部继续") }
        TextButton(onClick = model::retryFailedBulk) { Text("重试失败") }
    } else {
        // Resume and retry hand the whole selection to one model call each.
        TextButton(onClick = { model.bulkResume(chosen) }) { Text("继续所选") }
        TextButton(onClick = { model.bulkRetry(chosen) }) { Text("重试所选") }
        // Pause and cancel are instead applied task by task, once for each chosen task.
        TextButton(onClick = { chosen.forEach(model::pauseTask) }) { Text("暂停所选") }
        TextButton(onClick = { chosen.forEach(model::cancelTask) }) { Text("取消所选") }
    }
}
