/*
 * Builds AppPageHost with a snackbar host and a MainPageContent created fresh on each call, so
 * both read the activity's current state.
 */
package icu.langyu.wfd

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

class PageHostContent(
    private val activity: MainActivity,
    private val snackbar: SnackbarHostState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // 以邮箱 + 会话代际建 key：任意一个变化都让 AppPageHost 重建，
        // 丢弃上一个账号的页面状态。
        key(activity.model.email, activity.model.sessionGeneration) {
            AppPageHost(
                snackbar = { SnackbarHostContent(snackbar)() },
                content = { MainPageContent(activity)() }
            )
        }
    }
}
