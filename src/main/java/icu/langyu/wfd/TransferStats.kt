/*
 * Keeps one transfer rate per id in a concurrent map and renders it as a speed and remaining-time
 * label, with a placeholder when no rate is stored.
 */
package icu.langyu.wfd

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object TransferStats {
    data class Rate(val bytesPerSecond: Long, val secondsLeft: Long)
    val values = ConcurrentHashMap<String, Rate>()

    fun label(id: String): String {
        val rate = values[id] ?: return "正在估算速度…"
        /**
         * At least 1,048,576 B/s shows in MB with one decimal (1,572,864 gives 1.5 MB/s); below
         * that, whole KB are truncated.
         */
        val speed = if (rate.bytesPerSecond >= 1_048_576) "%.1f MB/s".format(Locale.ROOT, rate.bytesPerSecond / 1_048_576.0) else "${rate.bytesPerSecond / 1024} KB/s"
        /**
         * A negative secondsLeft means unknown; 125 shows as 2 minutes 5 seconds.
         */
        val eta = if (rate.secondsLeft >= 0) "预计剩余 ${rate.secondsLeft / 60} 分 ${rate.secondsLeft % 60} 秒" else "剩余时间未知"
        return "$speed · $eta"
    }
}
