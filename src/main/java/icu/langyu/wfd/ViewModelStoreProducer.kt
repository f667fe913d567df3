/*
 * Exposes the activity's ViewModelStore as a callable object that can be passed where a store
 * function is expected.
 */
package icu.langyu.wfd

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * 获取当前Activity的ViewModelStore实例
 * @param activity 当前的Activity
 */
class ViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    /**
     * The store is read on each call, not cached.
     */
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
