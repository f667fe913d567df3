package icu.langyu.wfd

import androidx.compose.runtime.MutableState

/**
 * A MutableState over a value the screen holds itself: reads give that value and writes go to
 * [onChange], so the header and row classes can share the screen's own states.
 */
class WorkflowQueueScreenState<T>(
    private val current: T,
    private val onChange: (T) -> Unit,
) : MutableState<T> {
    override var value: T
        get() = current
        set(value) = onChange(value)

    override fun component1(): T = current

    override fun component2(): (T) -> Unit = onChange
}
