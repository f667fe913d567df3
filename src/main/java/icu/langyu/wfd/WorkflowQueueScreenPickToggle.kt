package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class WorkflowQueueScreenPickToggle(
    private val task: DownloadTask,
    private val picked: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    /**
     * The set is replaced, not mutated, so state readers see the change.
     */
    override fun invoke(value: Boolean) {
        val pickedState = picked;
        val checked = value;
        // Adding a present id or removing an absent one leaves the set unchanged.
        pickedState.value = if (checked) pickedState.value + task.id else pickedState.value - task.id;
    }
}
