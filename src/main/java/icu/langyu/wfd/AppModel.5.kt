package icu.langyu.wfd

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import org.json.JSONException
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    private val api: AccountApi = AccountApi(application)
    private val queueStore = DownloadQueueStore(application)

    private var reparseExecutionTask:DownloadTask? = null

    // Polls the request until it reaches a final state: at most 20 rounds, 1.5 s apart.
    private suspend fun resolveParse(
        account: String,
        id: String,
        source: String,
        submit: Boolean
    ): JSONObject? {
        var response: JSONObject?
        response = if (submit) safeCall { api.parse(source,id,account) } else safeCall { api.parseStatus(id,account) }

        var totalReconciliation = 20
        repeat(totalReconciliation){
            coroutineContext.ensureActive()
            when(
                response?.optString("status")
            ) {
                in setOf("completed","refunded","failed") -> return response
                "unknown" -> if(Parser.workLinkError(source) == null){
                    // An "unknown" status is resubmitted under the same id only when the source
                    // link passes Parser.workLinkError.
                    response =  safeCall { api.parse(source,id,account) }
                    when(response?.optString("status")) {
                        in setOf("completed","refunded","failed") -> return response
                    }
                }
            }
            delay(1500)
            response = safeCall { api.parseStatus(id,account) }
        }
        // After 20 rounds the last response may still be non-final; callers treat that as
        // undetermined.
        return response
    }

    @Throws(ApiException::class, JSONException::class)
    private fun acceptParseResponse(
        recoveryStore: ParseRecoveryStore,
        idempotencyKey: String,
        url: String,
        response: JSONObject?
    ): Boolean {
        // A missing request_id counts as a match; a different one throws before any state changes,
        // so the recovery entry stays and the request can be queried later.
        if(response != null && response.optString("request_id",idempotencyKey) != idempotencyKey)
            throw ApiException("解析响应编号不一致，已保留原编号等待查询")
        when(response?.optString("status"))
        {
            "completed" -> {
                val result = response.optJSONObject("result") ?: response
                // A completed request without items means the result cache expired; nothing is
                // charged again and the entry is cleared.
                if (!result.has("items")) {
                    points = response.optInt("points",points)
                    status = "请求 ${idempotencyKey.take(8)} 已完成但结果缓存已过期。未再次扣费；如需新结果，请明确确认重新解析。"
                    toast = status
                    recoveryStore.remove(idempotencyKey)
                    pendingParseCount = recoveryStore.list().size
                    return true
                }
                val decoded = Parser.decode(result,url)
                batchResults = batchResults + decoded
                this.result = decoded
                selected = pieceKeysOf(decoded.items)
                expanded = -1
                points = response.optInt("points", points)
                status = "解析完成；已保留 ${batchResults.size} 条结果，可逐条选择下载"
                // A re-parse may carry a paused download task that should pick up the fresh address.
                val rebindId = recoveryStore.target(idempotencyKey).ifBlank { reparseExecutionTask?.id.orEmpty() }
                val rebindState = recoveryStore.targetState(idempotencyKey).ifBlank { reparseExecutionTask?.state.orEmpty() }
                // Rebind only if the task is still in the state recorded at re-parse time and is
                // not queued or downloading, so a task that moved on or is running is never
                // overwritten.
                val task = queueStore.find(email,rebindId)?.takeIf { it.state == rebindState && it.state !in setOf("queued","downloading") }
                if(task!= null){
                    val catalog = decoded.items.flatMapIndexed{groupIndex,group -> piecesOf(group).mapIndexed { partIndex,part -> pieceKey(groupIndex,partIndex) to part }}
                    // Pieces are matched by pieceKey(groupIndex, partIndex) against the task's
                    // selector; a type mismatch counts as no match.
                    val matched = catalog.firstOrNull { it.first == task.selector }?.second
                    if(matched == null || matched.type!=task.type) toast = "媒体结构已变化，请从新结果重新选择；旧任务未覆盖"
                    else {
                        val urlChanged = matched.url != task.url
                        // Partial bytes belong to the old address, so they are dropped and
                        // progress resets.
                        if(urlChanged) deletePrivatePartial(getApplication(),task.account,task.id)
                        // Completed or canceled tasks get a fresh id, which also resets progress
                        // and createdAt, so the new run starts from zero.
                        val updatedId = if(task.state in setOf("completed","canceled")) UUID.randomUUID().toString() else task.id
                        val updated = task.copy(
                            id = updatedId,
                            url = matched.url,
                            referer = Parser.referer(decoded.platform,decoded.pageUrl),
                            state = "paused",
                            done = if(urlChanged || updatedId!=task.id) 0L else task.done,
                            total = if(urlChanged || updatedId!=task.id) 0L else task.total,
                            message= "新地址已获取；确认继续下载",
                            errorCode = "",
                            createdAt = if(updatedId!=task.id) System.currentTimeMillis() else task.createdAt
                        )
                        queueStore.upsert(updated)
                        refreshDownloadTasks()
                        proposeDownloads(listOf(updated))
                    }
                }
                recoveryStore.remove(idempotencyKey)
                pendingParseCount = recoveryStore.list().size
                return true
            }
            "failed","refunded" ->{
                points = response.optInt("points", points)
                status = response.optString("message").ifBlank { "解析未成功，请查看积分明细确认状态" }
                toast = status
                recoveryStore.remove(idempotencyKey)
                pendingParseCount = recoveryStore.list().size
                return true
            }
            else -> {
                // Returning false keeps the recovery entry so the request can be queried later.
                status = "请求 ${idempotencyKey.take(8)} 状态未确定，已保存编号。请查询未完成请求；不会新建收费请求。"
                toast = status
                pendingParseCount = recoveryStore.list().size
                return false
            }
        }
    }

}
