/*
 * Keeps each account's download settings in a private SharedPreferences file and converts them to
 * and from a portable five-key JSON object. Every write goes through savePortable, which validates
 * the JSON, maps portable keys onto the stored keys and commits synchronously. The getters reread
 * prefs on each access, so they return the last committed values. import accepts either the
 * portable form or a three-key legacy form, which normalize upgrades.
 */
package icu.langyu.wfd

import android.content.Context
import org.json.JSONObject

class AppSettings(context: Context, account: String) {
    private val prefs = context.getSharedPreferences("settings_" + AccountKeys.storageKey(account), Context.MODE_PRIVATE)
    val wifiOnly get() = prefs.getBoolean("wifiOnly", false)
    val naming get() = prefs.getString("naming", "{title}_{id}_{index}").orEmpty()
    /**
     * With no stored folderMode, the legacy boolean decides: true gives "author" and false gives
     * "none".
     */
    val folderMode get() = prefs.getString("folderMode", if (prefs.getBoolean("folders", false)) "author" else "none").orEmpty()
    val folders get() = folderMode != "none"
    val notifyComplete get() = prefs.getBoolean("notifyComplete", true)
    val speedLimitKib get() = prefs.getInt("speedLimitKib", 0)
    /**
     * When folders is true, the current mode is kept unless it is "none", which becomes "author".
     * For example, "platform" stays "platform". Notification and speed settings keep their current
     * values.
     */
    fun save(wifi: Boolean, template: String, folders: Boolean) = savePortable(JSONObject().put("namingTemplate", template).put("folderMode", if (folders) folderMode.takeUnless { it == "none" } ?: "author" else "none").put("notifyComplete", notifyComplete).put("unmeteredOnly", wifi).put("speedLimitKib", speedLimitKib))
    fun savePortable(data: JSONObject) {
        validatePortable(data)
        // The legacy "folders" flag is written too, so it stays consistent with folderMode. commit
        // reports failure, and check turns that failure into an exception.
        check(prefs.edit()
            .putBoolean("wifiOnly", data.getBoolean("unmeteredOnly"))
            .putString("naming", data.getString("namingTemplate"))
            .putString("folderMode", data.getString("folderMode"))
            .putBoolean("folders", data.getString("folderMode") != "none")
            .putBoolean("notifyComplete", data.getBoolean("notifyComplete"))
            .putInt("speedLimitKib", data.getInt("speedLimitKib"))
            .commit()) { "无法保存设置" }
    }
    /**
     * Yields exactly the key set that validatePortable demands, so its output can be passed back
     * to import.
     */
    fun export() = JSONObject()
        .put("namingTemplate", naming).put("folderMode", folderMode)
        .put("notifyComplete", notifyComplete).put("unmeteredOnly", wifiOnly)
        .put("speedLimitKib", speedLimitKib)
    fun import(data: JSONObject) = savePortable(normalize(data))
    companion object {
        val tokenLabels = linkedMapOf("title" to "作品标题", "author" to "作者", "id" to "作品编号", "date" to "日期", "index" to "序号")
        // Replaces each token with its label in map order. For example, "{title}_{index}" becomes
        // the two labels joined by "_".
        fun displayTemplate(value: String) = tokenLabels.entries.fold(value) { text, (token, label) -> text.replace("{$token}", label) }
        // Accepts both tokens and their display labels and turns everything back into tokens.
        fun storageTemplate(value: String) = tokenLabels.entries.fold(value) { text, (token, label) -> text.replace("{$token}", label).replace(label, "{$token}") }
        // Converts the legacy settings format into the portable one.
        fun normalize(data: JSONObject): JSONObject {
            // Data that is already portable is checked strictly and then returned unchanged.
            if (data.has("namingTemplate")) { validatePortable(data); return data }
            validate(data)
            return JSONObject()
                .put("namingTemplate", data.getString("naming"))
                .put("folderMode", if (data.getBoolean("folders")) "author" else "none")
                .put("notifyComplete", true)
                .put("unmeteredOnly", data.getBoolean("wifiOnly"))
                .put("speedLimitKib", 0)
        }
        fun template(value: String) {
            require(value.isNotBlank() && value.length <= 160 && Regex("[\\p{Cntrl}]").find(value) == null) { "命名模板须为 1–160 字符且不含控制符" }
            // Once the known tokens are removed, any leftover brace fails. For example,
            // "{name}_{id}" leaves "{name}_" and is rejected.
            require(!Regex("\\{(author|title|id|date|index)\\}").replace(value, "").contains('{') && !Regex("\\{(author|title|id|date|index)\\}").replace(value, "").contains('}')) { "模板仅支持 作品标题、作者、作品编号、日期、序号" }
        }
        fun validate(data: JSONObject) {
            // The key set must match exactly, so a missing or extra key is rejected.
            require(data.keys().asSequence().toSet() == setOf("wifiOnly", "folders", "naming")) { "旧版设置字段不完整或含未知字段" }
            require(data.get("wifiOnly") is Boolean && data.get("folders") is Boolean && data.get("naming") is String) { "设置类型无效" }
            template(data.getString("naming"))
        }
        fun validatePortable(data: JSONObject) {
            require(data.keys().asSequence().toSet() == setOf("namingTemplate", "folderMode", "notifyComplete", "unmeteredOnly", "speedLimitKib")) { "通用设置字段不完整或含未知字段" }
            require(data.get("namingTemplate") is String && data.get("folderMode") is String && data.get("notifyComplete") is Boolean && data.get("unmeteredOnly") is Boolean)
            template(data.getString("namingTemplate"))
            require(data.getString("folderMode") in setOf("none", "platform", "author"))
            val speed = data.get("speedLimitKib")
            // Only integral JSON numbers from 0 to 1048576 pass. A double such as 1.5 fails the
            // type test.
            require((speed is Int || speed is Long) && (speed as Number).toLong() in 0..1_048_576) { "限速须为 0–1048576 的整数 KiB/s，0 为不限速" }
        }
    }
}
