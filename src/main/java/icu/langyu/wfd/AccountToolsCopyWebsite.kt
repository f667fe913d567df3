/*
 * Copies a fixed website address to the system clipboard under a label, then sets a toast on the
 * model saying it was copied.
 */
package icu.langyu.wfd

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

class AccountToolsCopyWebsite(
    private val context: Context,
    private val model: AppModel,
) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("官网", "https://site.example"))
        model.toast = "已复制官网地址；反馈可直接在账户页提交"
    }
}
