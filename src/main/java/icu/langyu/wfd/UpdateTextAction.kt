/*
 * Callback that writes each edit of the feedback text into its state.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class UpdateTextAction(private val textDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { textDelegate.value = it }
}
