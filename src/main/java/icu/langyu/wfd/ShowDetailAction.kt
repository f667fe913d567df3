/*
 * Sets the shared detail flag to true; HideDetailAction clears the same state.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

internal class ShowDetailAction(
    private val detailDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        detailDelegate.value = true
    }
}
