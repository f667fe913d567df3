/*
 * Turns download tasks into a portable JSON backup and turns such a backup back into tasks.
 * `source` rewrites a work link into one canonical https form, or returns an empty string to
 * reject it. `export` uses `source` and `platformFor` to build the history entries, then runs
 * `validate` on its own output before returning it. `validate` accepts either the legacy
 * "wfd-safe-backup" schema 1 or "wfd-portable-v2". It requires the backup's owner to match the
 * given account and rebuilds paused tasks with fresh ids.
 */
package icu.langyu.wfd

import java.util.UUID

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.json.JSONArray
import org.json.JSONObject

object SafeBackup {

    // Canonical https link for a supported work, or an empty string when the link is rejected.
    fun source(url: String): String = runCatching {
        require(url.isNotBlank() && url.length <= 8192 && url.none { it.code < 32 })
        val parsed = checkNotNull(url.toHttpUrlOrNull()) { "链接无效" }
        // Links that carry a username or password are rejected, as are links that `Parser.allowed`
        // refuses.
        require(Parser.allowed(url) && parsed.username.isEmpty() && parsed.password.isEmpty())
        // Segments are lowercased before the check, so "/User/abc" is refused as well.
        require(parsed.pathSegments.none {
            it.lowercase() in setOf("user", "users", "profile", "live", "search")
        })
        var host = parsed.host.removePrefix("www.")
        // Trailing slashes are removed and an empty path becomes "/", which the next check
        // rejects, so a bare host never passes.
        var pathValue = parsed.encodedPath.trimEnd('/').ifBlank { "/" }
        // Direct media file paths are refused, whether the extension ends the path or is followed
        // by a slash.
        require(pathValue != "/" && !Regex("""\.(mp4|mp3|m4a|webm|m3u8|jpg|jpeg|png|webp|gif)(/|${'$'})""",
            RegexOption.IGNORE_CASE).containsMatchIn(pathValue))
        when (host) {
            "douyin.com", "iesdouyin.com" -> {
                val id = Regex("""/(?:share/)?(?:video|note)/(\d+)(?:/.*)?""", RegexOption.IGNORE_CASE)
                    .matchEntire(pathValue)?.groupValues?.get(1)
                    ?: parsed.queryParameter("modal_id")?.takeIf { it.matches(Regex("""\d+""")) }
                if (id != null) {
                    host = "www.douyin.com"
                    pathValue = "/video/$id"
                } else if (host == "douyin.com") {
                    host = "www.douyin.com"
                }
            }
            "v.douyin.com", "v.kuaishou.com" -> require(pathValue.matches(Regex("""/[A-Za-z0-9_-]+""")))
            "kuaishou.com", "chenzhongtech.com" -> {
                val id = Regex("""/(?:short-video|photo|fw/photo)/([A-Za-z0-9_-]+)(?:/.*)?""",
                    RegexOption.IGNORE_CASE).matchEntire(pathValue)?.groupValues?.get(1)
                if (id != null) {
                    host = "www.kuaishou.com"
                    pathValue = "/short-video/$id"
                } else if (host == "kuaishou.com") {
                    host = "www.kuaishou.com"
                }
            }
            "x.com", "twitter.com", "fxtwitter.com", "vxtwitter.com", "fixupx.com" -> {
                val id = Regex("""/(?:[^/]+/)?status/(\d+)(?:/.*)?""", RegexOption.IGNORE_CASE)
                    .matchEntire(pathValue)?.groupValues?.get(1)
                    ?: throw IllegalStateException("非 X 作品")
                host = "x.com"
                pathValue = "/i/status/$id"
            }
            else -> throw IllegalStateException("不支持的作品来源")
        }
        "https://$host$pathValue"
    }.getOrDefault("")

    /**
     * Matches by substring of the host, so any other host, or an unparsable link, yields "x".
     */
    fun platformFor(source: String) = (source.toHttpUrlOrNull()?.host ?: "").let { host ->
        when {
            "douyin.com" in host -> "douyin"
            "kuaishou.com" in host || "chenzhongtech.com" in host -> "kuaishou"
            else -> "x"
        }
    }

    /**
     * Drops control characters after redaction, then cuts at a code point boundary so a surrogate
     * pair is never split.
     */
    private fun clean(value: String, limit: Int): String {
        val redacted = Diagnostics.redact(value).filter { it.code >= 32 }
        val end = redacted.offsetByCodePoints(0, minOf(limit, redacted.codePointCount(0, redacted.length)))
        return redacted.substring(0, end)
    }

    fun export(account: String, settings: JSONObject, tasks: List<DownloadTask>): String {
        val entries = JSONArray(); val seen = mutableSetOf<Pair<String, String>>()
        // Tasks whose source and work key are both blank are skipped. A source that cannot be
        // canonicalized aborts the whole export.
        tasks.forEach { task ->
            val raw = task.originalSource.ifBlank { task.workKey }.takeIf { it.isNotBlank() } ?: return@forEach
            val source = source(raw).ifBlank { throw IllegalArgumentException("备份包含无效作品来源") }
            // Example: selector "3" becomes "0:3" and "cover" becomes ""; any other selector must
            // already be in "n:m" form.
            val selector = when {
                task.selector.matches(Regex("""\d+""")) -> "0:${task.selector}"
                task.selector == "cover" -> ""
                else -> task.selector
            }
            require(selector.isBlank() || selector.matches(Regex("""\d{1,4}:\d{1,4}"""))) { "历史媒体位置无法转换" }
            // Only the first task for each source and selector pair is written, and created is
            // stored in seconds.
            if (seen.add(source to selector)) entries.put(JSONObject().put("source", source)
                .put("selector", selector).put("title", clean(task.title, 500))
                .put("author", clean(task.author, 200)).put("platform", platformFor(source))
                .put("mediaType", task.type.takeIf { it in setOf("video", "image", "audio") } ?: "video")
                .put("created", task.createdAt / 1000))
        }
        // The finished text goes through `validate`, so export throws rather than return a backup
        // that would fail import.
        return JSONObject().put("format", "wfd-portable-v2").put("account", AccountKeys.normalize(account))
            .put("preferences", AppSettings.normalize(settings)).put("history", entries).toString(2)
            .also { validate(it, account) }
    }

    fun validate(text: String, account: String): Pair<JSONObject, List<DownloadTask>> {
        // The size is counted in UTF-8 bytes with a 4 MiB limit.
        require(text.toByteArray().size <= 4_194_304) { "备份文件超过 4 MB" }
        val root = JSONObject(text)
        val format = root.get("format") as? String ?: throw IllegalArgumentException("备份格式类型无效")
        // The legacy format is recognised only when schema is the integer 1.
        val legacy = format == "wfd-safe-backup" && root.has("schema") &&
            root.get("schema") is Int && root.getInt("schema") == 1
        require(legacy || format == "wfd-portable-v2") { "不支持的备份格式" }
        if (legacy) {
            // The key set must match exactly, so a missing or extra key fails the import.
            require(root.keys().asSequence().toSet() == setOf("format", "schema", "account", "settings", "history"))
                { "旧版备份字段不完整或含未知字段" }
        }
        if (!legacy) {
            require(root.keys().asSequence().toSet() == setOf("format", "account", "preferences", "history"))
                { "通用备份字段不完整或含未知字段" }
        }
        val rawOwner = root.get("account")
        require(rawOwner is String)
        val owner = AccountKeys.normalize(rawOwner)
        // A legacy owner may be unnormalized, but a portable owner must already be in normalized
        // form.
        require(owner.isNotBlank() && owner == AccountKeys.normalize(account) && (legacy || rawOwner == owner)) { "备份所属账户与当前登录账户不一致或格式无效" }
        // Legacy settings are normalized, while portable preferences are validated as they stand.
        val settings = if (legacy) AppSettings.normalize(root.getJSONObject("settings"))
        else root.getJSONObject("preferences").also { AppSettings.validatePortable(it) }
        val rows = root.getJSONArray("history"); require(rows.length() <= 5_000) { "记录数量超过限制" }
        return settings to (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            if (!legacy) require(row.keys().asSequence().toSet() == setOf("source", "title", "author", "platform", "selector", "mediaType", "created")) { "历史字段不完整或含未知字段" }
            else require(row.keys().asSequence().toSet() == setOf("source", "title", "author", "platform", "selector", "type", "createdAt")) { "旧版历史字段不完整或含未知字段" }
            // Lengths are counted in code points, and only portable rows reject control
            // characters.
            require((if (legacy) listOf("source" to 8192, "title" to 10000, "author" to 1000, "platform" to 100, "selector" to 200, "type" to 80) else listOf("source" to 8192, "title" to 500, "author" to 200, "platform" to 100, "selector" to 200, "mediaType" to 80)).all {
                val value = row.get(it.first) as? String; value != null && value.codePointCount(0, value.length) <= it.second && (legacy || value.all { character -> character.code >= 32 })
            }) { "历史字段类型或长度无效" }
            // A legacy row may have a blank source; any other source must canonicalize.
            val original = row.getString("source"); val canonicalSource = if (legacy) { if (original.isBlank()) "" else source(original) } else source(original); require((legacy && original.isBlank()) || canonicalSource.isNotBlank()) { "记录包含非作品链接" }
            // A portable source must already equal its canonical form, which is what export
            // writes.
            if (!legacy) require(canonicalSource == original) { "作品来源尚未规范化" }
            val selector = row.getString("selector")
            if (!legacy) {
                require(row.getString("platform") in setOf("douyin", "kuaishou", "x")) { "作品平台无效" }
                require(row.getString("platform") == platformFor(canonicalSource)) { "作品平台与来源不一致" }
                require(row.getString("mediaType") in setOf("video", "image", "audio")) { "媒体类型无效" }
            }
            require(selector.isBlank() || selector.matches(Regex("""\d{1,4}:\d{1,4}"""))) { "媒体位置无效" }
            require(row.getString(if (legacy) "type" else "mediaType") in setOf("video", "image", "audio")) { "媒体类型无效" }
            val rawCreated = row.get(if (legacy) "createdAt" else "created")
            // JSON numbers with a fractional part arrive as Double and are rejected here.
            require(rawCreated is Int || rawCreated is Long) { "历史时间须为整数" }
            val created = (rawCreated as Number).toLong()
            // Legacy rows hold milliseconds and portable rows hold seconds; the upper bounds
            // differ by the same factor of 1000.
            require(created in 0..(if (legacy) 253_402_300_799_000L else 253_402_300_799L))
            val title = row.getString("title"); val author = row.getString("author"); val platform = row.getString("platform"); require(title.length <= 10_000 && author.length <= 1_000 && platform.length <= 100)
            // Each row gets a new UUID, a paused status, the account's normalized owner and a
            // creation time in milliseconds. A blank legacy source yields an empty work key.
            DownloadTask(UUID.randomUUID().toString(), owner, "", title, row.getString(if (legacy) "type" else "mediaType"), "", "paused", createdAt = if (legacy) created else created * 1000, author = author, platform = platform, originalSource = source(original), workKey = source(original), selector = selector, error = "导入记录不含媒体直链或文件权限，需确认重新解析；旧版目录设置映射为按作者目录")
        }.distinctBy { it.workKey to it.selector }
    }
}
