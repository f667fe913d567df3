package icu.langyu.wfd

import java.util.UUID

// 下载任务。状态：queued/downloading/paused/failed/canceled/completed。
data class DownloadTask(
    val id: String = UUID.randomUUID().toString(),
    val account: String,
    val url: String, // 原始媒体地址
    val title: String,
    val type: String,
    val referer: String,
    val state: String = "queued",
    val done: Long = 0L,
    val total: Long = 0L,
    val error: String = "",
    val uri: String = "",
    val fileName: String = "",
    val mime: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val author: String = "",
    val platform: String = "",
    val workKey: String = "",
    val originalSource: String = "",
    val selector: String = "",
    val priority: Int = 0, // 解码时仅接受 -1..1
    val order: Long = 0L,
    val scheduledAt: Long = 0L, // 解码时要求非负
)
