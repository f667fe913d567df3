package icu.langyu.wfd

import androidx.compose.runtime.MutableState

class WorkflowQueueScreenSelectAllAction(
    private val tasks: List<DownloadTask>,
    private val picked: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * Picks every listed task; when all of them are picked already, unpicks them instead. Ids of
     * tasks not in the list are left as they are.
     */
    override fun invoke() {
        val ids = tasks.map { it.id }.toSet()
        picked.value = if (picked.value.containsAll(ids)) picked.value - ids else picked.value + ids
    }
}
