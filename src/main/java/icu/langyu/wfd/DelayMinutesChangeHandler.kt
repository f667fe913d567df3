/*
 * Builds a text-field change handler that writes each edit into the context state.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

context(state: MutableState<String>)
val onChange: (String) -> Unit
    get() = { state.value = it }
