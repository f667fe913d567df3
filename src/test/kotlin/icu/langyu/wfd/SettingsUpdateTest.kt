/*
 * Exercises settings and maintenance features of MainActivity's model against StandInRule's
 * server. It covers per-account download settings and their validation, a JSON backup exported and
 * re-imported only after confirmation, redacted diagnostics, restoring a damaged queue, the
 * notification and help actions, and the update flow from signed manifest to downloaded package.
 * Most tests go through signIn, which waits for the update check made on the login screen and
 * dismisses its offer. The update tests start extra servers with StandIns.start and stop them in
 * finally. The last two tests call AppSettings and SafeBackup directly, with no screen.
 */
package icu.langyu.wfd

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Download settings, backup, queue recovery, help and the signed update against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SettingsUpdateTest {
    /**
     * No flags here, so this server offers version 9.9.9 with a valid signature.
     */
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The server starts before the activity launches and stops after it is torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    // The model's own application: lifecycle's AndroidViewModelFactory keeps the first test's one for the JVM.
    private val app get() = model.getApplication<Application>()
    private val model get() = compose.activity.model

    /**
     * One 15-second limit for every wait, covering network round trips to the server.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000, condition)
    /**
     * Scrolls first because the account centre can be longer than the window.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /** The card's switches in order: 0 the completion notice, 1 unmetered networks only. */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable() and hasAnySibling(hasText("仅不计量网络下载（默认关闭）")))[index]
    /**
     * Done once the label reports a manifest result or a failure, so the check has finished either
     * way.
     */
    private fun checked() = waitFor { model.updateCheckLabel.startsWith("清单") || model.updateCheckLabel.startsWith("更新检查失败") }

    /** Registers and signs in [email], then opens the account centre with the update offer closed. */
    private fun signIn(email: String) {
        AccountApi(RuntimeEnvironment.getApplication()).apply { sendCode(email); register(email, "secret1", "secret1", standIn.server.lastCode(email)) }
        // Waits for the login screen with no request in flight before signing in.
        waitFor { model.screen == Screen.Login && !model.busy }
        checked()
        // The offer is dismissed only after the check ends, so a late result cannot reopen it.
        model.dismissUpdate()
        model.submit(false, email, "secret1", "", "", false)
        waitFor { model.screen == Screen.Home }
        model.openAccount()
        compose.waitForIdle()
    }

    /**
     * The error mixes a token, a signed link and an email, which the diagnostics test expects to
     * be redacted.
     */
    private fun task(email: String, state: String) = DownloadTask(account = email, url = "https://cdn.example/a.mp4", title = "作品",
        type = "video", referer = "", state = state, platform = "douyin", originalSource = "https://www.douyin.com/video/42",
        workKey = "https://www.douyin.com/video/42", selector = "0:1", error = "token=abc https://cdn.example/x?sig=1 a@b.com")

    /** A file the content resolver reads and writes as the chosen document would be. */
    private fun document(): Pair<File, Uri> {
        val file = File.createTempFile("doc", ".json")
        val uri = Uri.fromFile(file)
        // Both streams use one temp file, so what export writes is what import reads back.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return file to uri
    }

    @Test
    fun downloadSettingsAreSavedPerAccount() {
        signIn("settings@example.com")
        // The field shows labels; typing "作者-日期-{index}" is saved as "{author}-{date}-{index}".
        compose.onNode(hasSetTextAction() and hasText("作品标题_作品编号_序号")).performScrollTo().performTextReplacement("作者-日期-{index}")
        click("保存")
        // AppSettings(app, email) reads one account's settings.
        assertEquals("{author}-{date}-{index}", AppSettings(app, "settings@example.com").naming)
        switch(1).performScrollTo().performClick()
        assertTrue(model.wifiOnly && AppSettings(app, "settings@example.com").wifiOnly)
        click("按平台")
        // Switch 0 is the completion notice, which starts on, so this tap turns it off.
        switch(0).performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("速度限制（KiB/秒，0 不限速）")).performScrollTo().performTextReplacement("512")
        click("应用高级设置")
        val saved = AppSettings(app, "settings@example.com")
        assertEquals(listOf("platform", false, 512, "{author}-{date}-{index}"), listOf(saved.folderMode, saved.notifyComplete, saved.speedLimitKib, saved.naming))
        // Another account still has the default template, showing settings are stored per account.
        assertEquals("{title}_{id}_{index}", AppSettings(app, "other@example.com").naming)

        assertEquals("模板仅支持 作品标题、作者、作品编号、日期、序号", compose.toastOf { AccountToolsSaveSettings(model, mutableStateOf("{name}"))() })
        // "abc" is refused as non-numeric, and 1048577 is one above the 1048576 limit.
        for ((speed, message) in listOf("abc" to "限速须为整数", "1048577" to "限速须为 0–1048576 的整数 KiB/s，0 为不限速")) {
            assertEquals(message, compose.toastOf { model.savePortableSettings("none", true, speed) })
        }
        // The refused saves changed nothing: folder mode and speed keep their earlier values.
        assertEquals(listOf("platform", 512), AppSettings(app, "settings@example.com").let { listOf(it.folderMode, it.speedLimitKib) })
    }

    @Test
    fun backupExportsAndImportsBackAfterConfirmationOnlyForItsAccount() {
        signIn("backup@example.com")
        DownloadQueueStore(app).importRecords("backup@example.com", listOf(task("backup@example.com", "completed")))
        model.refreshDownloadTasks()
        val (file, uri) = document()
        assertEquals("文件已导出", compose.toastOf { runBlocking { exportToFile(app, uri, model.safeExport(), model) } })
        // Settings and history are changed after export so the import has something to restore.
        model.saveSettings(true, "{id}", true)
        model.clearDownloadHistory()
        assertTrue(model.downloadTasks.isEmpty())

        val pending = mutableStateOf<String?>(null)
        // importBackup only loads the file into pending; nothing is applied yet.
        runBlocking { importBackup(app, uri, pending, model) }
        assertEquals(file.readText(), pending.value)
        // Confirming applies the backup and clears pending.
        AccountToolsConfirmImport(model, pending)()
        assertNull(pending.value)
        assertEquals(listOf("{title}_{id}_{index}", false), listOf(model.namingTemplate, model.wifiOnly))
        // The exported completed task comes back paused, keyed by its work link.
        assertEquals(listOf("paused" to "https://www.douyin.com/video/42"), model.downloadTasks.map { it.state to it.workKey })

        // The same backup under another account's address is refused as a whole.
        assertEquals("导入失败：备份所属账户与当前登录账户不一致或格式无效", compose.toastOf { model.safeImport(file.readText().replace("backup@example.com", "other@example.com")) })
    }

    @Test
    fun diagnosticsAreRedacted() {
        signIn("diag@example.com")
        DownloadQueueStore(app).importRecords("diag@example.com", listOf(task("diag@example.com", "failed")))
        model.refreshDownloadTasks()
        val (file, uri) = document()
        runBlocking { exportToFile(app, uri, model.diagnosticExport(), model) }
        val error = JSONObject(file.readText()).getJSONArray("tasks").getJSONObject(0).getString("error")
        // Token values, links and email addresses are each replaced by a marker.
        assertEquals("token=[已隐藏] [链接已隐藏] [邮箱已隐藏]", error)
    }

    @Test
    fun aDamagedQueueIsRestoredFromItsBackupAfterConfirmation() {
        signIn("restore@example.com")
        DownloadQueueStore(app).importRecords("restore@example.com", listOf(task("restore@example.com", "paused")))
        app.getSharedPreferences("wfd_download_queue", Context.MODE_PRIVATE).edit()
            .putString("account_" + AccountKeys.storageKey("restore@example.com"), "{broken").commit()
        model.refreshDownloadTasks()
        // With the record damaged, the model shows an empty, read-only queue.
        assertTrue(model.queueReadOnly && model.downloadTasks.isEmpty())
        click("恢复队列")
        // Restore takes two taps, the second confirming it.
        click("恢复")
        assertFalse(model.queueReadOnly)
        assertEquals(listOf("https://www.douyin.com/video/42"), model.downloadTasks.map { it.workKey })
    }

    @Test
    fun notificationSettingsAndHelpCopiesTheWebsite() {
        signIn("help@example.com")
        click("通知设置")
        // The notification settings button opens the system's per-app notification page.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
        click("帮助")
        click("复制官网")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the site address into the clipboard as the first item.
        assertEquals("https://site.example", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun aSignedUpdateIsOfferedAndDownloadedWithProgress() {
        // No sign-in: the check made on the login screen is what finds the update.
        checked()
        assertEquals("清单签名已验证，发现 9.9.9", model.updateCheckLabel)
        compose.onNodeWithText("发现新版本 9.9.9").assertExists()
        compose.onNodeWithText("立即下载").performClick()
        waitFor { !model.updating }
        // Progress reaches 1 once the whole package is downloaded.
        assertEquals(1f, model.updateProgress)
        // Robolectric's package manager can't read the stand-in's package, so the archive check stops it here.
        assertEquals("安装包无法读取", model.updateLabel)
        // A package that fails its check is deleted from the cache.
        assertFalse(File(app.cacheDir, "updates/update.apk").exists())
    }

    @Test
    fun aTamperedManifestIsRefused() {
        checked()
        model.dismissUpdate()
        val tampered = StandIns.start("--tamper-update")
        try {
            model.checkUpdate()
            waitFor { model.updateCheckLabel.startsWith("更新检查失败") }
            assertEquals("更新检查失败，未接受未验证清单：更新清单签名无效", model.updateCheckLabel)
            // A manifest with a bad signature leaves no update on offer.
            assertNull(model.update)
        } finally { tampered.stop() }
    }

    @Test
    fun aPackageLargerThanItsManifestIsStopped() {
        checked()
        model.dismissUpdate()
        val oversize = StandIns.start("--update-oversize")
        try {
            model.checkUpdate()
            waitFor { model.update != null }
            model.installUpdate()
            waitFor { !model.updating }
            // The download stops once it exceeds the size the manifest declares, and the file is
            // removed.
            assertEquals("更新安装包超过清单大小", model.updateLabel)
            assertFalse(File(app.cacheDir, "updates/update.apk").exists())
        } finally { oversize.stop() }
    }

    @Test
    fun templatesAreCheckedAndLabelsTurnBackIntoTokens() {
        // Refused in turn: empty, 161 characters, a control character, an unknown token, and a
        // brace without its pair.
        for (bad in listOf("", "x".repeat(161), "a\u0007b", "{name}", "{title", "title}")) {
            assertTrue(bad, runCatching { AppSettings.template(bad) }.isFailure)
        }
        AppSettings.template("{title}-{date}_{index}")
        // Labels and tokens may be mixed; labels are turned into their tokens.
        assertEquals("{title}_{author}_{id}", AppSettings.storageTemplate("作品标题_作者_{id}"))
        // The reverse: tokens are shown as their labels.
        assertEquals("作品标题_作品编号_序号", AppSettings.displayTemplate("{title}_{id}_{index}"))
    }

    @Test
    fun aLegacyBackupIsReadIntoThePortableForm() {
        val row = JSONObject().put("source", "https://douyin.com/video/42").put("title", "t").put("author", "a")
            .put("platform", "douyin").put("selector", "0:1").put("type", "video").put("createdAt", 1_700_000_000_123L)
        val legacy = JSONObject().put("format", "wfd-safe-backup").put("schema", 1).put("account", " Old@Example.com ")
            .put("settings", JSONObject().put("wifiOnly", true).put("folders", true).put("naming", "{title}"))
            .put("history", org.json.JSONArray().put(row))
        val (settings, tasks) = SafeBackup.validate(legacy.toString(), "old@example.com")
        // Legacy wifiOnly becomes unmeteredOnly, folders true becomes folderMode "author", and the
        // notice and speed limit get defaults.
        assertEquals("""{"namingTemplate":"{title}","folderMode":"author","notifyComplete":true,"unmeteredOnly":true,"speedLimitKib":0}""", settings.toString())
        // The link gets its www form, createdAt is kept and the task arrives paused.
        assertEquals(listOf(Triple("https://www.douyin.com/video/42", 1_700_000_000_123L, "paused")), tasks.map { Triple(it.workKey, it.createdAt, it.state) })
        // An unknown key or a schema other than 1 makes the backup invalid.
        for (broken in listOf(JSONObject(legacy.toString()).put("extra", 1), JSONObject(legacy.toString()).put("schema", 2))) {
            assertTrue(runCatching { SafeBackup.validate(broken.toString(), "old@example.com") }.isFailure)
        }
    }
}
