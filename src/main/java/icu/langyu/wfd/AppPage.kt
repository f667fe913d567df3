package icu.langyu.wfd

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val LocalAppPageHost = staticCompositionLocalOf<AppPageHostState?> { null }

/** Draws the screen, then the newest open page over it, then the snackbar. */
@Composable
fun AppPageHost(snackbar: @Composable () -> Unit, content: @Composable () -> Unit) {
    val state = remember { AppPageHostState() }
    CompositionLocalProvider(LocalAppPageHost provides state) {
        Box(Modifier.fillMaxSize()) {
            content()
            state.entries.lastOrNull()?.let { entry ->
                BackHandler(onBack = entry.dismiss)
                Box(Modifier.fillMaxSize().background(Color(0xCC05080F)).clickable(onClick = entry.dismiss).padding(20.dp), contentAlignment = Alignment.Center) {
                    Surface(shape = CardShape, color = MaterialTheme.colorScheme.surface) { entry.content() }
                }
            }
            Box(Modifier.align(Alignment.BottomCenter)) { snackbar() }
        }
    }
}

/** A page over the current screen until it leaves the composition or is dismissed. */
@Composable
fun AppPage(
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    content: @Composable () -> Unit,
    confirm: @Composable () -> Unit,
    dismiss: @Composable () -> Unit = {},
) {
    val host = LocalAppPageHost.current ?: return
    val latestDismiss = rememberUpdatedState(onDismiss)
    val parts = rememberUpdatedState(listOf(title, content, dismiss, confirm))
    DisposableEffect(host) {
        val entry = AppPageEntry({ latestDismiss.value() }) {
            val (pageTitle, body, no, yes) = parts.value
            Column(Modifier.padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                ProvideTextStyle(MaterialTheme.typography.titleLarge) { pageTitle() }
                body()
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { no(); yes() }
            }
        }
        host.entries.add(entry)
        onDispose { host.entries.remove(entry) }
    }
}

class SnackbarHostContent(private val snackbar: SnackbarHostState) : @Composable () -> Unit {
    @Composable
    override fun invoke() = SnackbarHost(snackbar)
}

/** Lets a button's content change size with a soft spring. */
@Composable
fun WithSpring(content: @Composable () -> Unit) =
    Box(Modifier.animateContentSize(spring(dampingRatio = Spring.DampingRatioLowBouncy))) { content() }
