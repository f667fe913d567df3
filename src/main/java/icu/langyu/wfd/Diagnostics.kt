/*
 * Builds an indented JSON report holding the SDK level and each task's state, progress, platform
 * and redacted error text.
 */
package icu.langyu.wfd

import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

object Diagnostics {
    /**
     * Links are masked first, so tokens inside query strings vanish with the whole link. The last
     * rule keeps only the key name through $1.
     */
    fun redact(text: String) = text
        .replace(Regex("https?://[^\\s\"<>]+", RegexOption.IGNORE_CASE), "[链接已隐藏]")
        .replace(Regex("(?i)\\bBearer\\s+[A-Za-z0-9._~+/=-]+"), "Bearer [已隐藏]")
        .replace(Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"), "[邮箱已隐藏]")
        .replace(Regex("(?i)[\"']?(token|password|authorization|api[_-]?key|secret)[\"']?\\s*[:=]\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s,;}]+)"), "$1=[已隐藏]")

    fun export(tasks: List<DownloadTask>): String {
        val root = JSONObject().put("app", "无水印下载助手 Android").put("sdk", Build.VERSION.SDK_INT)
        val array = JSONArray()
        tasks.forEach {
            array.put(JSONObject().put("state", it.state).put("done", it.done).put("total", it.total).put("platform", it.platform).put("error", redact(it.error)))
        }
        return root.put("tasks", array).toString(2)
    }
}
