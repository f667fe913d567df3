/*
 * Callback that stores each new linked request id into its state unchanged.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class UpdateRequestIdAction(private val requestIdDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { requestIdDelegate.value = it }
}
