/*
 * Builds a callback that turns the typed delay in minutes into a download confirmation, either
 * immediate or scheduled.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

context(model: AppModel, state: MutableState<String>)
val confirmDownloads: () -> Unit
    get() = {
        state.value.toLongOrNull()?.takeIf { it in 0L..(7L * 24 * 60) }
            ?.let { minutes ->
                model.confirmDownloads(
                    if (minutes == 0L) 0L else System.currentTimeMillis() + minutes * 60_000,
                )
            } ?: run { model.toast = "请输入 0–10080 分钟" }
    }
