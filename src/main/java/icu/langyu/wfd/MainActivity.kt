package icu.langyu.wfd

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModelLazy
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter

class MainActivity : ComponentActivity() {
    val model: AppModel by ViewModelLazy(AppModel::class, ViewModelStoreProducer(this), MainActivityViewModelFactory(this), ViewModelCreationExtrasProducer(null, this))
    private val snackbarState = SnackbarHostState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Accent, background = Page, surface = Soft, onSurface = Ink, onSurfaceVariant = Muted)) {
                // Each toast goes to the snackbar once; it is cleared so the same text can show again,
                // and a newer toast replaces the one on screen.
                LaunchedEffect(Unit) {
                    snapshotFlow { model.toast }.filter { it.isNotBlank() }.collectLatest { text ->
                        model.clearToast()
                        snackbarState.showSnackbar(text)
                    }
                }
                PageHostContent(this, snackbarState)()
            }
        }
    }
}

/** Back on Queue or Account returns to Home. */
class BackPressHandler(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.model.closeAccount()
}

class HomeTabClick(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.model.closeAccount()
}

class QueueTabClick(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.model.openQueue()
}

class AccountTabClick(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.model.openAccount()
}

class UpdateBoxConfirm(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.installUpdate()
}

class UpdateBoxDismiss(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.dismissUpdate()
}
