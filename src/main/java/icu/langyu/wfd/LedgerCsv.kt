package icu.langyu.wfd

import org.json.JSONObject

object LedgerCsv {
    // Quotes a CSV field; values that a spreadsheet could read as a formula get a leading apostrophe.
    fun cell(value: String): String {
        // The first non-blank character is checked so leading spaces can't hide a formula, while
        // tab and carriage return are tested before trimming removes them.
        val safe=if (value.trimStart().firstOrNull() in listOf('=','+','-','@') || value.startsWith('\t') || value.startsWith('\r')) "'$value" else value
        return "\"" + safe.replace("\"", "\"\"") + "\""
    }
    // Starts with a UTF-8 byte order mark so spreadsheet apps detect the encoding.
    fun export(rows:List<JSONObject>):String{val columns=listOf("created","delta","balance","reason","status","request_id");return "\uFEFF"+columns.joinToString(","){cell(it)}+"\r\n"+rows.joinToString("\r\n"){row->columns.joinToString(","){cell(row.opt(it)?.toString().orEmpty())}}}
}
