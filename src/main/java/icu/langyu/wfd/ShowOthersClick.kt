/*
 * Click callback that sets the shared others flag to true.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

internal class ShowOthersClick(private val others: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        others.value = true
    }
}
