/*
 * Copies the row's request_id to the system clipboard as plain text, then sets a toast message on
 * the model.
 */
package icu.langyu.wfd

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import org.json.JSONObject

internal class CopyRequestIdAction(
    private val context: Context,
    private val row: JSONObject,
    private val model: AppModel,
) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A missing request_id copies an empty string, not null.
        clipboard.setPrimaryClip(ClipData.newPlainText("请求编号", row.optString("request_id")))
        model.toast = "已复制请求编号"
    }
}
