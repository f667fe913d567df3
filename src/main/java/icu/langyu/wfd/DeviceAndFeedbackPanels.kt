package icu.langyu.wfd

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** Loads the signed-in devices; a reply for an account that is no longer signed in is dropped. */
internal fun loadDevices(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    model: AppModel,
    account: String,
    api: AccountApi,
    devices: MutableState<List<JSONObject>>,
    error: MutableState<String>,
) {
    busy.value = true; error.value = ""
    scope.launch {
        try {
            val data = withContext(Dispatchers.IO) { fetchDevices(api, account) }
            val rows = data.optJSONArray("rows")
            if (model.email == account) devices.value = List(rows?.length() ?: 0) { rows?.optJSONObject(it) }.filterNotNull()
        } catch (e: Exception) {
            if (model.email == account) error.value = e.message?.ifBlank { null } ?: "设备列表加载失败"
        } finally {
            busy.value = false
        }
    }
}

private fun formatSeconds(value: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(value * 1000L))

/** Signed-in devices with revocation, redeem codes, and feedback tickets of the current account. */
@Composable
fun DeviceAndFeedbackPanels(model: AppModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val account = model.email
    val api = model.api
    // Everything is keyed on the account, so nothing typed or loaded carries over to another one.
    val devices = remember(account) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val devicesBusy = remember(account) { mutableStateOf(false) }
    val deviceError = remember(account) { mutableStateOf("") }
    val revoke = remember(account) { mutableStateOf<JSONObject?>(null) }
    val others = remember(account) { mutableStateOf(false) }
    val redeemCode = remember(account) { mutableStateOf("") }
    val redeemMsg = remember(account) { mutableStateOf("") }
    val redeemBusy = remember(account) { mutableStateOf(false) }
    val feedbackText = remember(account) { mutableStateOf("") }
    val feedbackRequestId = remember(account) { mutableStateOf("") }
    val feedbackError = remember(account) { mutableStateOf("") }
    val feedbackBusy = remember(account) { mutableStateOf(false) }
    val tickets = remember(account) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val ticketTotal = remember(account) { mutableStateOf(0) }
    // Holds the client_request_id of a submit whose outcome is not known yet, with its text and link.
    val draft = remember(account) { context.getSharedPreferences("feedback_" + AccountKeys.storageKey(account), Context.MODE_PRIVATE) }
    val loadDevicesRef = LoadDevicesRef(scope, devicesBusy, model, account, api, devices, deviceError)
    val loadTickets: (Boolean) -> Unit = { more ->
        scope.launch {
            try {
                val data = withContext(Dispatchers.IO) { fetchTickets(api, more, account, tickets) }
                val rows = data.optJSONArray("rows")
                val loaded = List(rows?.length() ?: 0) { rows?.optJSONObject(it) }.filterNotNull()
                if (model.email == account) {
                    tickets.value = if (more) tickets.value + loaded else loaded
                    ticketTotal.value = data.optInt("total")
                }
            } catch (e: Exception) {
                if (model.email == account) feedbackError.value = e.message.orEmpty()
            }
        }
    }
    LaunchedEffect(account) {
        if (account.isNotBlank()) { loadDevicesRef(); loadTickets(false) }
    }
    AppCard {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeading("登录设备", "撤销本机会退出登录")
            devices.value.forEach { device ->
                Text(
                    "${device.optString("name")} · ${device.optString("platform")}${if (device.optBoolean("current")) " · 本机" else ""}\n最近使用 ${formatSeconds(device.optLong("last_seen"))}",
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(enabled = !devicesBusy.value, onClick = RevokeDeviceClick(device, revoke)) { Text("撤销") }
            }
            if (deviceError.value.isNotBlank()) Text(deviceError.value)
            TextButton(enabled = !devicesBusy.value, onClick = loadDevicesRef) { Text("刷新设备") }
            TextButton(enabled = !devicesBusy.value, onClick = ShowOthersClick(others)) { Text("撤销其他设备") }
        }
    }
    AppCard {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeading("兑换卡密")
            Field(redeemCode.value, { redeemCode.value = it }, "卡密", "输入卡密")
            TextButton(
                enabled = !redeemBusy.value,
                onClick = RedeemCodeClick(scope, redeemCode, redeemMsg, redeemBusy, model, account, api),
            ) { Text("兑换") }
            if (redeemMsg.value.isNotBlank()) Text(redeemMsg.value)
        }
    }
    AppCard {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeading("问题反馈")
            Field(feedbackText.value, UpdateTextAction(feedbackText), "反馈内容", "不超过 2000 字")
            Field(feedbackRequestId.value, UpdateRequestIdAction(feedbackRequestId), "关联请求编号", "可选")
            TextButton(
                enabled = !feedbackBusy.value && feedbackText.value.isNotBlank(),
                onClick = {
                    val message = feedbackText.value
                    val linked = feedbackRequestId.value.trim()
                    // A retry of the same text and link reuses the stored id, so the server returns
                    // the ticket it may already have created instead of a second one.
                    val id = draft.getString("client_request_id", null)
                        ?.takeIf { draft.getString("text", null) == message && draft.getString("request_id", null) == linked }
                        ?: UUID.randomUUID().toString().also {
                            draft.edit().putString("client_request_id", it).putString("text", message).putString("request_id", linked).commit()
                        }
                    feedbackBusy.value = true
                    scope.launch {
                        SubmitFeedbackAction(model, account, message, linked, draft, id, api, tickets, feedbackText, feedbackRequestId, feedbackError, feedbackBusy).submit()
                    }
                },
            ) { Text("提交反馈") }
            if (feedbackError.value.isNotBlank()) Text(feedbackError.value)
            tickets.value.forEach { ticket ->
                Text(
                    "${formatSeconds(ticket.optLong("created"))} · ${ticket.optString("status")}${ticket.optString("request_id").let { if (it.isBlank()) "" else " · 请求编号 $it" }}\n${ticket.optString("text")}${ticket.optString("reply").let { if (it.isBlank()) "" else "\n回复：$it" }}",
                    style = MaterialTheme.typography.bodySmall,
                )
                HorizontalDivider()
            }
            if (tickets.value.size < ticketTotal.value) {
                TextButton(onClick = { loadTickets(true) }) { Text("更多反馈") }
            }
        }
    }
    if (revoke.value != null || others.value) {
        AppPage(
            onDismiss = ClearRevokeAction(revoke, others),
            title = { Text(if (others.value) "撤销其他设备" else "撤销设备") },
            content = { Text(if (others.value) "其他设备上的登录将全部失效。" else "该设备需要重新登录；撤销本机会退出登录。") },
            confirm = {
                TextButton(onClick = RevokeConfirmAction(scope, revoke, others, devicesBusy, model, account, api, devices, deviceError)) { Text("撤销") }
            },
            dismiss = { TextButton(onClick = ClearRevokeAction(revoke, others)) { Text("取消") } },
        )
    }
}
