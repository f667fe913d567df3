/*
 * Pairs a composable page body with the callback that closes it.
 */
package icu.langyu.wfd

import androidx.compose.runtime.Composable

class AppPageEntry(
    val dismiss: () -> Unit,
    val content: @Composable () -> Unit,
)
