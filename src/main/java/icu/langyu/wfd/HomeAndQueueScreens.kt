/*
 * Builds the main workbench screen and a thin queue screen from one shared AppModel. HomeScreen
 * polls download tasks once a second, then shows a gradient header, a single notice, the link
 * card, batch controls and, only while a parsed result exists, a result card. The result card gets
 * the JSON export launcher together with the state it uses: exportJson, savingCover, the coroutine
 * scope and the AccountApi. The launcher callback writes whatever exportJson holds when the user
 * picks a file, so exportJson must be set before the launcher is started. QueueScreen just hands
 * the model to WorkflowQueueScreen.
 */
package icu.langyu.wfd

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background shared by both cards so they look alike.
 */
private val CardBg = Color(0xFF121C2D)


@Composable
fun HomeScreen(model: AppModel) {
    // Poll the download task list every second while the screen is shown
    LaunchedEffect(model.email) {
        // The loop stops when the effect is cancelled, which happens when the screen leaves
        // composition. A new model.email cancels it and starts a fresh loop.
        while (isActive) {
            model.refreshDownloadTasks()
            // delay suspends, so cancellation is noticed here between refreshes.
            delay(1_000)
        }
    }
    val context = LocalContext.current
    val link = model.draft
    val parsed = model.result
    val scope = rememberCoroutineScope()
    // Wrapped in remember so one AccountApi is built per composition instead of on every
    // recomposition.
    val api = remember { AccountApi(context) }
    // Text for the export callback to write. It is hoisted here so the result card can set it
    // before launching the file picker.
    val exportJson = remember { mutableStateOf("") }
    // Flag shared with the result card, starting false. It is remembered so it survives
    // recomposition.
    val savingCover = remember { mutableStateOf(false) }
    val metadataExport = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri != null) scope.launch {
            runCatching {
                // If openOutputStream yields null, ?.use skips the write and runCatching still
                // succeeds, so the success toast appears.
                context.contentResolver.openOutputStream(uri)?.use { stream ->
                    stream.write(exportJson.value.toByteArray(StandardCharsets.UTF_8))
                }
            }.onSuccess {
                // Both outcomes are told through the snackbar.
                model.toast = "元数据已导出"
            }.onFailure {
                // Exceptions from opening or writing the stream land here, and their message is
                // shown to the user.
                model.toast = "元数据导出失败：${it.message}"
            }
        }
    }

    // Zero insets let the header gradient reach under the status bar. statusBarsPadding inside the
    // header keeps its text clear of it.
    Scaffold(
        containerColor = Page,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // Header banner with gradient
            Column(
                Modifier.fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color(0xFF263655), Color(0xFF33284E)),
                        ),
                    )
                    .statusBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 22.dp),
            ) {
                Text(
                    "无水印下载助手",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text("v${model.appVersion}", color = Color(0xFFE0E7FF), fontSize = 12.sp)
                Text("工作台", color = Color(0xFFD7DFF0), fontSize = 13.sp)
            }

            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A service block notice takes priority. The announcement shows only when no block
                // message is set, so at most one notice appears.
                if (model.serviceBlock.isNotBlank()) Notice(model.serviceBlock, danger = true)
                else if (model.announcement.isNotBlank()) Notice("平台公告：${model.announcement}", danger = false)

                // Main action card
                Card(
                    shape = CardShape,
                    colors = CardDefaults.cardColors(containerColor = CardBg),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                ) {
                    // This call passes the draft link, which selects the input form of the card
                    // content.
                    HomeScreenCardContent(link, model, context)
                }

                BatchControls(model)

                // Result + download card
                if (parsed != null) {
                    Card(
                        shape = CardShape,
                        colors = CardDefaults.cardColors(containerColor = CardBg),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                    ) {
                        // This call passes the parsed result plus the export and saving state
                        // hoisted above.
                        HomeScreenCardContent(parsed, model, context, metadataExport, exportJson, scope, savingCover, api)
                    }
                }
            }
        }
    }
}

@Composable
fun QueueScreen(model: AppModel) {
    // All queue UI and behaviour live in WorkflowQueueScreen.
    WorkflowQueueScreen(model)
}
