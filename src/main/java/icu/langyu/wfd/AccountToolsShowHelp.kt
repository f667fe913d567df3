/*
 * Shows help by setting the shared help flag to true.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class AccountToolsShowHelp(
    private val helpState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        helpState.value = true
    }
}
