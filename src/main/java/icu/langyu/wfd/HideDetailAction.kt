/*
 * Sets the shared detail flag to false; ShowDetailAction sets the same state back to true.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

internal class HideDetailAction(
    private val detailDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        detailDelegate.value = false
    }
}
