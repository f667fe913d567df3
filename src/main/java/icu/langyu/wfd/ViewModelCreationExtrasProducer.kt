/*
 * Wraps CreationExtras lookup in a callable object that can be passed wherever a function
 * returning CreationExtras is expected.
 */
package icu.langyu.wfd

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * 优先使用给定提供者的CreationExtras, 否则获取当前Activity的默认CreationExtras
 * @param extrasProducer 接收在当前Activity传递过来的提供者, 使用给定的CreationExtras
 * @param activity 当前的Activity
 */
class ViewModelCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * The activity defaults are used only when no producer was given, since a given producer's
     * result is never null.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
