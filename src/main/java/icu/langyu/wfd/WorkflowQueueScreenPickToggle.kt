/*
 * Checkbox handler that adds or removes its task's id in the shared picked set.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class WorkflowQueueScreenPickToggle(
    private val task: DownloadTask,
    private val picked: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Adding an id already present, or removing one that is absent, leaves the set's contents
        // unchanged.
        picked.value = if (checked) picked.value + task.id else picked.value - task.id
    }
}
