/*
 * Dismisses a pending import by clearing the held value without importing anything.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class AccountToolsDismissImport(
    private val confirmImportState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirmImportState.value = null
    }
}
