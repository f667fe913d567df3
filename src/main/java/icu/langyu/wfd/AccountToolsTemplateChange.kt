/*
 * Copies each new template string into shared state without saving it.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class AccountToolsTemplateChange(
    private val templateState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(template: String) {
        templateState.value = template
    }
}
