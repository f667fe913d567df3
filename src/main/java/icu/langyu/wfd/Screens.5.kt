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

private val CardBg = Color(0xFF121C2D)


@Composable
fun HomeScreen(model: AppModel) {
    // Poll the download task list every second while the screen is shown
    LaunchedEffect(model.email) {
        // Keyed on email, so the loop restarts when the account changes. It is cancelled when the
        // screen leaves composition, which ends the polling.
        while (isActive) {
            model.refreshDownloadTasks()
            delay(1_000)
        }
    }
    val context = LocalContext.current
    val link = model.draft
    val parsed = model.result
    val scope = rememberCoroutineScope()
    val api = remember { AccountApi(context) }
    // Kept in state because the document picker answers later. Its callback writes whatever this
    // holds when the user has picked a file.
    var exportJson by remember { mutableStateOf("") }
    var savingCover by remember { mutableStateOf(false) }
    // A null uri means the picker was cancelled. Then nothing is written and no message is set.
    val metadataExport = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri != null) scope.launch {
            // Exceptions from opening or writing the stream end up in onFailure instead of
            // crashing the coroutine.
            runCatching {
                context.contentResolver.openOutputStream(uri)?.use { stream ->
                    stream.write(exportJson.toByteArray(StandardCharsets.UTF_8))
                }
            }.onSuccess {
                // Both outcomes clear the busy flag and busy text, so the UI never stays blocked
                // after an export attempt.
                model.busy = false
                model.busyMessage = ""
                model.message = "元数据已导出"
            }.onFailure {
                model.busy = false
                model.busyMessage = ""
                model.message = "元数据导出失败：${it.message}"
            }
        }
    }

    // Zero content insets let the header gradient draw under the status bar. The header adds
    // statusBarsPadding itself so its text stays clear.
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
                // A service block takes precedence over the announcement. At most one notice is
                // shown.
                if (model.serviceBlock.isNotBlank()) Notice(model.serviceBlock, danger = true)
                else if (model.announcement.isNotBlank()) Notice("平台公告：${model.announcement}", danger = false)

                // Main action card
                Card(
                    shape = CardShape,
                    colors = CardDefaults.cardColors(containerColor = CardBg),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                ) {
                    // Clearing resets the link, the parsed result and the message together, so no
                    // result is left from an old link.
                    HomeMainActionCard(model, link, context, onParse = { model.parse() }, onClear = {
                        model.draft = ""
                        model.result = null
                        model.message = ""
                    })
                }

                // Cookie status
                Surface(shape = RoundedCornerShape(14.dp), color = Soft) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text("Cookie状态", fontWeight = FontWeight.Bold, color = Color(0xFFE5EDE5))
                        Text("TikTok: ${cookieText(model.tiktokStatus)}", color = Color(0xFFDCE7DC))
                        Text("抖音: ${cookieText(model.douyinStatus)}", color = Color(0xFFDCE7DC))
                    }
                }

                BatchControls(model)

                // Result + download card
                val result = parsed
                if (result != null) {
                    // Tapping anywhere on the result card switches to the Tasks tab.
                    Card(
                        onClick = { model.selectedTab = BottomTab.Tasks },
                        shape = CardShape,
                        colors = CardDefaults.cardColors(containerColor = CardBg),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            ResultSection(result)

                            // The selector lists one variant per resolution. The selected variant
                            // is resolved against the full list by id.
                            val variants = VideoVariantChooser.distinctByResolution(
                                model.selectedContentKind,
                                result.videoVariants,
                            )
                            val selectedVariant = VideoVariantChooser.selected(
                                model.selectedContentKind,
                                result.videoVariants,
                                model.selectedVideoVariantId,
                            )
                            Column(Modifier.padding(top = 8.dp)) {
                                if (result.imageUrls.isNotEmpty()) {
                                    PreviewStrip(
                                        result.imageUrls,
                                        model.previewCovers,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }

                                if (result.videoVariants.isNotEmpty()) {
                                    ResolutionSelector(
                                        variants = variants,
                                        selected = selectedVariant,
                                        modifier = Modifier.padding(top = 4.dp),
                                        onSelected = {
                                            model.selectedVideoVariantId = it.id
                                            model.previewCovers =
                                                model.coverItemsForDisplay(model.selectedContentKind)
                                        },
                                    )
                                }

                                // Needs MediaStore support and a result that reports it can be
                                // downloaded. It reads model.result again instead of the captured
                                // result.
                                Button(
                                    onClick = { model.enqueueSelectedDownloads() },
                                    enabled = model.downloadMediaStoreSupported && model.result?.canDownload == true,
                                    modifier = Modifier.padding(top = 8.dp),
                                ) {
                                    Text(downloadActionText(model))
                                }

                                // Audio extraction is offered only when the result lists at least
                                // one audio quality.
                                TextButton(
                                    enabled = model.downloadMediaStoreSupported &&
                                        result.availableAudioQualities.isNotEmpty(),
                                    onClick = { model.enqueueSelectedOrBestAudio() },
                                ) {
                                    Text("音频提取 ▸")
                                }

                                if (!model.downloadMediaStoreSupported) {
                                    Text(
                                        "MediaStore 不可用，无法保存到公共 Download 目录",
                                        color = Color(0xFF9FD19A),
                                        modifier = Modifier.padding(top = 6.dp),
                                    )
                                }

                                // Covers can be saved only when no load is running, the result has
                                // images and it has a non-blank cover URL.
                                TextButton(
                                    enabled = !model.loading &&
                                        result.imageUrls.isNotEmpty() &&
                                        result.coverUrl.isNotBlank(),
                                    onClick = {
                                        scope.launch {
                                            // Set before the suspending export so the label below
                                            // shows progress while it runs.
                                            savingCover = true
                                            val coverTargets = coverExportTargets(model, variants)
                                            exportJson = api.exportMetadataJson(
                                                exportType = ExportMetadataRequest.TYPE_COVERS,
                                                email = model.email,
                                                machineId = model.machineId,
                                                deviceName = model.deviceName,
                                                batchId = model.currentBatchId,
                                                sourceUrl = model.draft,
                                                title = model.result?.title.orEmpty(),
                                                coverItems = coverTargets,
                                            )
                                            savingCover = false
                                            // A blank export means no cover targets. The user gets
                                            // a message and the file picker is never opened.
                                            if (exportJson.isBlank()) {
                                                model.message = "当前视频没有封面"
                                            } else {
                                                // The suggested file name is the result id with a
                                                // ".covers" suffix, passed through exportFileName.
                                                metadataExport.launch(
                                                    AppModel.exportFileName("${result.id}.covers"),
                                                )
                                            }
                                        }
                                    },
                                ) {
                                    Text(if (savingCover) "保存中..." else "保存封面 ▸")
                                }
                                if (savingCover) Text("正在复制封面...", color = Color(0xFF9FD19A))

                                // Passes null instead of the user's chosen variant id. The encode
                                // check therefore does not depend on which resolution is picked in
                                // the selector.
                                val variant = VideoVariantChooser.selectedOrBest(
                                    model.selectedContentKind,
                                    result.videoVariants,
                                    null,
                                )
                                // Encoding needs availability data from the service, plus either
                                // an audio encoder or a variant usable for encoding. The property
                                // is read twice, and the !! relies on the non-null check just
                                // before it.
                                val encodeEnabled = model.encodingAvailability != null &&
                                    (
                                        model.encodingAvailability!!.audioEncoders.isNotEmpty() ||
                                            variant?.bestFor(VideoVariant.Usage.ENCODE) != null
                                        )
                                TextButton(
                                    enabled = encodeEnabled,
                                    onClick = { model.enqueueEncodeTask() },
                                ) {
                                    Text("编码任务 ▸")
                                }
                                // Shown whenever encoding is disabled, including when availability
                                // has not been loaded yet.
                                if (!encodeEnabled) {
                                    Text(
                                        "服务端暂时不可用编码，可先下载原始文件",
                                        color = Color(0xFF9FD19A),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun QueueScreen(model: AppModel) {
    WorkflowQueueScreen(model)
}
