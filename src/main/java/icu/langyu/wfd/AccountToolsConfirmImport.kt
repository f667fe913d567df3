/*
 * Confirms a pending import by passing the held text to the model's import, then clearing the
 * pending value.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class AccountToolsConfirmImport(
    private val model: AppModel,
    private val confirmImportState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Nothing is imported when no value is pending.
        confirmImportState.value?.let(model::safeImport)
        confirmImportState.value = null
    }
}
