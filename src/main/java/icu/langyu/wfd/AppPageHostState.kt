/*
 * Keeps page entries in a snapshot list, so Compose redraws when it changes.
 */
package icu.langyu.wfd

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

class AppPageHostState {
    val entries: SnapshotStateList<AppPageEntry> = mutableStateListOf()
}
