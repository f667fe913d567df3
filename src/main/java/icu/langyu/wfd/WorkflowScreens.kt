/*
 * Compose screens here only read observable fields on AppModel and call its methods, so the model
 * owns all lasting state. Local remembered state holds just dialog visibility, text being edited,
 * and backup text waiting for a document picker. WorkflowPages shows the parse and download
 * confirmation dialogs, and BatchControls exposes resume, cancel and result selection.
 * AccountTools ties settings, backup export and import, recovery and update checks together, and
 * TransactionLedger renders the paged credit history. Export depends on call order: the backup
 * text is stored first, and only then is the create-document picker launched, whose callback reads
 * it.
 */
package icu.langyu.wfd

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun WorkflowPages(model: AppModel) {
    // The dialog stays up while pendingConfirmation has text, and its title switches to the
    // re-parse wording whenever reparseTask is set. Confirm is disabled while busy, so a second
    // parse cannot start while one is running.
    if (model.pendingConfirmation.isNotBlank()) {
        AppPage(
            onDismiss = model::cancelParseConfirmation,
            title = {
                Text(
                    if (model.reparseTask != null) "确认重新解析与费用" else "确认解析与费用",
                )
            },
            content = { Text(model.pendingConfirmation) },
            confirm = {
                TextButton(
                    enabled = !model.busy,
                    onClick = context(model) { confirmBatch },
                ) { Text("确认") }
            },
            dismiss = {
                TextButton(onClick = context(model) { cancelParse }) {
                    Text("取消")
                }
            },
        )
    }
    // Because the key is the message text itself, a change from one message to a different one
    // gives a fresh "0" state. Showing the same text again keeps whatever was typed before.
    val scheduleKey = model.pendingDownloadMessage
    // Delay input resets whenever a new download confirmation appears
    val scheduledMinutes = remember(scheduleKey) { mutableStateOf("0") }
    if (model.pendingDownloadMessage.isNotBlank()) {
        AppPage(
            onDismiss = model::cancelDownloadConfirmation,
            title = {},
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(model.pendingDownloadMessage)
                    // The Number keyboard is only a hint, so non-digit text can still be typed.
                    // The raw string goes to confirmDownloads unchanged, and it does all
                    // parsing of the minutes.
                    OutlinedTextField(
                        scheduledMinutes.value,
                        context(scheduledMinutes) { onChange },
                        modifier = Modifier.fillMaxWidth(),
                        label = { },
                        supportingText = { },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    // This note says that only a download confirmed here is scheduled, with no
                    // timed parsing or charging. The app service must keep running, the schedule
                    // pauses after a restart, and the device is not shut down.
                    Text("仅调度此处已确认的下载，不定时解析或收费。需保持应用服务运行，重启后暂停；不自动关机。")
                }
            },
            confirm = {
                TextButton(
                    onClick = context(model, scheduledMinutes) { confirmDownloads },
                ) { Text("确认") }
            },
            dismiss = {
                TextButton(onClick = context(model) { cancel }) {
                    Text("取消")
                }
            },
        )
    }
}

@Composable
fun BatchControls(model: AppModel) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // This block shows only while some requests have an unknown outcome. Resuming reuses the
        // saved original request numbers, and it is disabled while busy so it cannot overlap a
        // running batch.
        if (model.pendingParseCount > 0) {
            Text("有 ${model.pendingParseCount} 个请求状态未确定，已保存原始编号。查询和重试使用原编号，不创建新收费请求。")
            TextButton(
                enabled = !model.busy,
                onClick = model::resumePendingParses,
            ) {
                Text("查询")
            }
        }
        // Cancel is offered only during a running batch.
        if (model.busy) {
            TextButton(onClick = model::cancelBatch) {
                Text("停止")
            }
        }
        if (model.batchResults.isNotEmpty()) {
            Text("保留的解析结果（${model.batchResults.size}）")
            // selectBatchResult gets the zero-based index, while the label shows index + 1. Titles
            // are cut to 65 characters, so the fifth result with a long title reads "5. " plus its
            // first 65 characters.
            model.batchResults.forEachIndexed { index, result ->
                TextButton(
                    onClick = {
                        model.selectBatchResult(index)
                    },
                ) { Text("${index + 1}. ${result.title.take(65)} · 选择媒体") }
            }
        }
    }
}

@Composable
fun AccountTools(model: AppModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on email and namingTemplate, so switching account or a template change in the model
    // drops unsaved edits. The typed template is only handed over when the Wi-Fi toggle or the
    // save button is used.
    val templateInput = remember(model.email, model.namingTemplate) {
        mutableStateOf(
            AppSettings.displayTemplate(model.namingTemplate),
        )
    }
    // The backup and history exports share this holder, so whichever button was pressed last
    // decides what the picker callback writes.
    val pendingBackup = remember { mutableStateOf("") }
    val pendingImport = remember { mutableStateOf<String?>(null) }
    val confirmRecovery = remember { mutableStateOf(false) }
    val showHelp = remember { mutableStateOf(false) }
    // A null uri means the user closed the picker, and then nothing is written. The text is copied
    // before the coroutine starts, so a later button press cannot change what this export writes.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri != null) {
            val text = pendingBackup.value
            scope.launch { exportToFile(context, uri, text, model) }
        }
    }
    // Only importBackup receives pendingImport, so it is the only path that can make the import
    // confirmation below appear.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        uri?.let { scope.launch { importBackup(context, it, pendingImport, model) } }
    }
    Card(
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SectionHeading("下载设置与安全备份")
            AdvancedDownloadSettings(model)
            // Toggling also saves the template as currently typed, so both values are stored
            // together.
            SettingToggle(
                "仅不计量网络下载（默认关闭）",
                model.wifiOnly,
                { AccountToolsWifiToggle(model, templateInput)(it) },
            )
            Text(
                "以系统是否计量网络为准，不仅按 Wi‑Fi 名称判断。切换到计量网络会暂停，不会自动恢复。",
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                templateInput.value,
                { templateInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { },
            )
            Text(
                "可用占位符：作品标题、作者、作品编号、日期、序号；可自由组合，非法路径字符会替换，扩展名自动添加。",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "目录模式在上方独立选择，旧版本组合目录已明确映射为按作者。",
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = {
                AccountToolsSaveSettings(model, templateInput)()
            }) {
                Text("保存")
            }
            // pendingBackup must be set before launch, because the result callback reads it. The
            // file name is only the picker's suggested default.
            TextButton(onClick = {
                AccountToolsExportSettings(model, exportLauncher, pendingBackup)()
            }) { Text("导出备份") }
            TextButton(
                onClick = {
                    importLauncher.launch(arrayOf("application/json"))
                },
            ) {
                Text("导入备份")
            }
            Text(
                "备份含当前账户标识和作品历史，请自行保管；导入会检查所属账户，记录保持暂停，不导入令牌、密码、临时文件、媒体签名链接或文件访问权限。",
                style = MaterialTheme.typography.bodySmall,
            )
            // The redacted diagnostics export reuses the same launcher and holder as the full
            // backup, with a different suggested file name.
            TextButton(onClick = {
                AccountToolsExportDiagnostics(model, exportLauncher, pendingBackup)()
            }) {
                Text("导出诊断")
            }
            // Recovery is never run directly from this button. It only raises the confirmation
            // dialog further down.
            TextButton(onClick = { confirmRecovery.value = true }) {
                Text("恢复队列")
            }
            Text(
                "损坏记录会保留并锁定只读，不会当作空队列覆盖；恢复后原始损坏数据仍在私有存储保留。",
                style = MaterialTheme.typography.bodySmall,
            )
            // This is read during composition and is not observed, so the label updates only when
            // this card recomposes, for example after returning from system settings.
            val notificationsEnabled = NotificationManagerCompat.from(context)
                .areNotificationsEnabled()
            Text(
                if (notificationsEnabled) {
                    "完成通知已允许"
                } else {
                    "通知未允许，下载仍可执行；完成提醒不可见"
                },
            )
            // This opens the system notification settings for this package through the standard
            // settings action.
            TextButton(
                onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                    )
                },
            ) { Text("通知设置") }
            Text("更新安全验证", style = MaterialTheme.typography.titleMedium)
            Text(
                "只接受公钥验签通过的清单；安装前再次核对文件大小、SHA-256、应用包名、递增版本和现有签名证书。校验失败会拒绝安装。",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(model.updateCheckLabel)
            // The check button stays disabled while updating is true, so a check cannot start
            // during an update.
            TextButton(
                enabled = !model.updating,
                onClick = AccountToolsCheckUpdate(model),
            ) { Text("检查更新") }
            TextButton(
                onClick = { showHelp.value = true },
            ) { Text("帮助") }
        }
    }
    DeviceAndFeedbackPanels(model)
    // The text is captured when the dialog appears, so confirming imports exactly that text and
    // then clears the holder to close the dialog.
    pendingImport.value?.let { text ->
        AppPage(
            onDismiss = { pendingImport.value = null },
            title = {},
            content = {},
            confirm = {
                TextButton(
                    onClick = {
                        AccountToolsConfirmImport(model, pendingImport)()
                        pendingImport.value = null
                    },
                ) { Text("导入") }
            },
            dismiss = {
                TextButton(onClick = { pendingImport.value = null }) { Text("取消") }
            },
        )
    }
    // The flag is cleared before recover runs, so the dialog is already closed while recovery is
    // under way.
    if (confirmRecovery.value) {
        AppPage(
            onDismiss = { confirmRecovery.value = false },
            title = {},
            content = {},
            confirm = {
                TextButton(onClick = {
                    confirmRecovery.value = false
                    AccountToolsRestoreQueue(model, confirmRecovery)()
                }) { Text("恢复") }
            },
            dismiss = {
                TextButton(onClick = { confirmRecovery.value = false }) { Text("取消") }
            },
        )
    }
    if (showHelp.value) {
        AppPage(
            onDismiss = { showHelp.value = false },
            title = {},
            content = {},
            confirm = {
                TextButton(onClick = {
                    AccountToolsCopyWebsite(context, model)()
                }) { Text("复制官网") }
            },
            dismiss = {
                TextButton(onClick = { showHelp.value = false }) { Text("关闭") }
            },
        )
    }
}

@Composable
fun TransactionLedger(model: AppModel) {
    Card(
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SectionHeading("积分交易明细")
            LedgerActions(model)
            TextButton(
                enabled = !model.transactionsLoading,
                onClick = with(model) { refreshLedger },
            ) { Text("刷新") }
            if (model.transactionError.isNotBlank()) Text(model.transactionError)
            // Rows are JSON objects read with opt accessors, so missing keys give defaults instead
            // of errors. A missing created value gives 0, shown as the epoch start in the device
            // time zone. Created is in seconds and is multiplied by 1000 for Date.
            model.transactions.forEach { row ->
                val timestamp = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm",
                    Locale.getDefault(),
                ).format(Date(row.optLong("created") * 1000L))
                // Known reason codes get Chinese labels. Unknown codes are shown raw, and a
                // missing code gives an empty string.
                val reason = when (row.optString("reason")) {
                    "registration_bonus" -> "注册赠送"
                    "opening_balance" -> "期初积分"
                    "recharge" -> "充值"
                    "redeem_code" -> "卡密兑换"
                    "parse_charge" -> "解析扣费"
                    "parse_confirm" -> "解析确认"
                    "parse_refund" -> "解析退款"
                    "restart_refund" -> "重启退款"
                    "legacy_charge" -> "旧版扣费"
                    "migration_legacy_refund" -> "旧扣费迁移退款"
                    "admin_adjustment" -> "管理员调整"
                    else -> row.optString("reason")
                }
                val status = when (row.optString("status")) {
                    "completed" -> "已完成"
                    "processing" -> "处理中"
                    "failed" -> "失败"
                    "refunded" -> "已退款"
                    else -> row.optString("status")
                }
                val requestId = row.optString("request_id")
                // Only redeem rows whose id starts with "redeem-" show the bare code, so
                // "redeem-42" becomes 42. Every other row shows its request id, or a dash when the
                // id is blank.
                val requestLabel = if (
                    row.optString("reason") == "redeem_code" &&
                    requestId.startsWith("redeem-")
                ) {
                    "卡密兑换编号 ${requestId.removePrefix("redeem-")}"
                } else {
                    "请求编号 ${requestId.ifBlank { "—" }}"
                }
                val delta = row.optInt("delta")
                // Only positive values get an explicit plus, so 5 shows as "+5", -3 as "-3" and 0
                // as "0".
                val signedDelta = if (delta > 0) "+$delta" else delta.toString()
                val balance = row.optInt("balance")
                Text(
                    "$timestamp · $signedDelta · 余额 $balance\n$reason · $status\n$requestLabel",
                    style = MaterialTheme.typography.bodySmall,
                )
                LedgerEntryActions(model, row)
                HorizontalDivider()
            }
            // Loading is checked so the empty message does not flash while the first page is still
            // loading.
            if (model.transactions.isEmpty() && !model.transactionsLoading) {
                Text("暂无明细，或服务器尚未提供可见记录")
            }
            // More can be loaded while fewer rows are loaded than the server total. For example,
            // 20 loaded of 45 shows the button, and 45 of 45 hides it.
            if (model.transactions.size < model.transactionTotal) {
                TextButton(
                    enabled = !model.transactionsLoading,
                    onClick = with(model) { loadMoreTransactions },
                ) { Text("更多") }
            }
        }
    }
}
