package icu.langyu.wfd

import kotlin.jvm.internal.Ref

internal class AppModelWatch1Live1(
    private val model: AppModel,
    private val revision: Ref.IntRef,
) {
    /**
     * Reads the ref at call time, so later updates apply.
     */
    suspend operator fun invoke(): LiveProfile = model.api.watch(revision.element)
}
