/*
 * Holds the ledger's filter and export controls and each row's actions. LedgerActions keeps four
 * filter fields in local state and passes them to the model's filterTransactions when tapped. Its
 * CSV export builds the text from the model's loaded transactions, stores it, opens the document
 * picker, and writes that stored text in a coroutine once a file is chosen. LedgerEntryActions
 * shows a copy button and a detail page for one row, with a local flag controlling the page.
 */
package icu.langyu.wfd

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The ledger's filter (dates, reason, request id) and the CSV export of the rows already loaded. */
@Composable
fun LedgerActions(model: AppModel) {
    // Keyed on model.email, so all four filter fields reset to empty when the signed-in address
    // changes.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val from = remember(model.email) { mutableStateOf("") }
    val to = remember(model.email) { mutableStateOf("") }
    val reason = remember(model.email) { mutableStateOf("") }
    val request = remember(model.email) { mutableStateOf("") }
    // As with the backup export, the CSV text is stored before the picker opens and its callback
    // writes exactly that text.
    val csv = remember { mutableStateOf("") }
    // A cancelled picker returns a null uri, so nothing is written.
    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        uri?.let { scope.launch { ledgerExport(context, it, csv, model) } }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        DateField("开始日期", from.value, { from.value = it }, Modifier.weight(1f))
        DateField("结束日期", to.value, { to.value = it }, Modifier.weight(1f))
    }
    // The first value of each pair is what reason holds and what filterTransactions receives; the
    // empty string pairs with 全部.
    ChoiceField(
        "类型",
        reason.value,
        listOf("" to "全部", "recharge" to "充值", "redeem_code" to "卡密兑换", "parse_charge" to "解析扣费", "parse_refund" to "解析退款", "admin_adjustment" to "管理员调整"),
        { reason.value = it },
    )
    Field(request.value, { request.value = it }, "请求编号", "可选")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabled while transactions are loading, so a second filter request cannot start over
        // one in flight.
        TextButton(
            enabled = !model.transactionsLoading,
            onClick = { model.filterTransactions(from.value, to.value, reason.value, request.value) },
        ) { Text("筛选") }
        // Exports the rows already loaded in the model; the current field values are not applied
        // here.
        TextButton(onClick = {
            csv.value = LedgerCsv.export(model.transactions)
            csvLauncher.launch("wfd-ledger.csv")
        }) { Text("导出 CSV") }
    }
}

/** Copies a row's request id, and shows the row's full record in a page over the screen. */
@Composable
fun LedgerEntryActions(model: AppModel, row: JSONObject) {
    val context = LocalContext.current
    // Keyed on row, so a different row starts with its detail page closed.
    val detail = remember(row) { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // optString yields an empty string when request_id is absent, which hides the copy button.
        if (row.optString("request_id").isNotBlank()) {
            TextButton(onClick = CopyRequestIdAction(context, row, model)) { Text("复制编号") }
        }
        TextButton(onClick = ShowDetailAction(detail)) { Text("详情") }
    }
    // Both the dismiss action and the close button clear the same flag.
    if (detail.value) {
        AppPage(
            onDismiss = HideDetailAction(detail),
            title = { Text("明细详情") },
            content = { RequestDetailText(row)() },
            confirm = { TextButton(onClick = HideDetailAction(detail)) { Text("关闭") } },
        )
    }
}
