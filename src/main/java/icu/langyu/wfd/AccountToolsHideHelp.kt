/*
 * Hides help by setting the shared help flag to false.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class AccountToolsHideHelp(
    private val helpState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        helpState.value = false
    }
}
