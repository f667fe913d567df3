/*
 * Drives MainActivity's download-queue screen end to end under Robolectric. Every test but the
 * last signs a fresh account in through the server that StandInRule runs. It then seeds
 * DownloadTask records straight into DownloadQueueStore, opens the queue tab and taps the screen's
 * labels. Results are checked in three places: the store (state, priority, order), partial files
 * on disk, and the model's pending confirmation lists. The last test drives the store alone to
 * show how a damaged per-account record keeps it read-only until its backup is restored.
 */
package icu.langyu.wfd

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The download queue screen through MainActivity against the stand-in, and the queue store's lock. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class QueueScreenTest {
    // No newer version on offer, so no update page covers the screen.
    private val standIn = StandInRule("--update-version", "1.0.32")
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule(standIn).around(compose) starts the server before the activity launches and stops
     * it only after the activity is gone, so sign-in always has a server to reach.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    // The store's lock list lives for the whole process, so every test has its own account.
    private val email = "q${System.nanoTime()}@example.com"
    /**
     * A getter rather than a stored value, so each use reads the model of the activity as it is
     * now.
     */
    private val model get() = compose.activity.model
    private val app: Context get() = compose.activity.application
    /**
     * A new store on each access; the queue test later shows such a store sees edits made straight
     * to the preferences file, so it reads current data rather than a cached copy.
     */
    private val store get() = DownloadQueueStore(app)
    /**
     * Start of 2024-03-01 in millis; the `!!` assumes the literal date always parses.
     */
    private val day = DateRange.millis("2024-03-01")!!

    /**
     * The id is the title with non-alphanumerics removed, so "=Beta" gets id "Beta". createdAt is
     * 01:00 on day plus days, e.g. days = 2 gives 2024-03-03 01:00. done and total default to 0,
     * which means no known total.
     */
    private fun task(title: String, state: String, platform: String = "douyin", days: Int = 0, done: Long = 0, total: Long = 0) =
        DownloadTask(
            id = title.filter(Char::isLetterOrDigit), account = email, url = "https://cdn.example/$title.mp4", title = title, type = "video", referer = "",
            state = state, done = done, total = total, platform = platform, createdAt = day + days * 86_400_000L + 3_600_000L,
            originalSource = "https://www.douyin.com/video/$title", selector = "0:0",
        )

    /** Registers and signs in through the stand-in, seeds the tasks and opens the queue tab. */
    private fun open(vararg tasks: DownloadTask) {
        // The activity starts on the login screen, and registering before it is up could race the
        // first screen.
        compose.waitUntil(10_000) { model.screen == Screen.Login }
        val api = AccountApi(app)
        api.sendCode(email)
        // lastCode reads the verification code the server issued to this address, which register
        // needs.
        api.register(email, "secret1", "secret1", standIn.server.lastCode(email))
        // Model calls that change Compose state go through the UI thread.
        compose.runOnUiThread { model.submit(false, email, "secret1", "", "", true) }
        compose.waitUntil(10_000) { model.screen == Screen.Home }
        // Seeding after Home is reached puts the tasks under the signed-in account the screen
        // lists.
        tasks.forEach(store::upsert)
        compose.runOnUiThread { model.openQueue() }
        // Lets the list compose before any node is looked up.
        compose.waitForIdle()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick().also { compose.waitForIdle() }
    private fun state(id: String) = store.find(email, id)?.state
    /**
     * Fails unless the header shows exactly this filtered count and selected count.
     */
    private fun counts(shown: Int, chosen: Int = 0) = compose.onNodeWithText("筛选 $shown 个 · 已选 $chosen 个").assertExists()
    private fun top(title: String) = compose.onNodeWithText(title).fetchSemanticsNode().positionInRoot.y

    @Test fun filtersSortAndSelection() {
        // Alpha is day 0 at 100/100, Beta is a day-1 X task with no total, and Gamma is day 2 at
        // 50/200.
        open(task("Alpha", "completed", days = 0, done = 100, total = 100), task("Beta", "failed", "twitter", days = 1),
            task("Gamma", "paused", days = 2, done = 50, total = 200))
        counts(3)
        // "alp" still matches "Alpha", so the title search ignores case.
        compose.onNodeWithText("搜索标题").performTextInput("alp")
        counts(1)
        compose.onNodeWithText("搜索标题").performTextClearance()
        // The X platform chip leaves only Beta, the sole twitter task.
        click("X")
        counts(1)
        // The first "全部" resets the platform filter; index 1 is the state filter's.
        compose.onAllNodesWithText("全部")[0].performClick()
        click("失败")
        counts(1)
        compose.onAllNodesWithText("全部")[1].performClick()
        // The end date is inclusive; a start after the end empties the list and says so.
        compose.onNodeWithText("起始日期").performTextInput("2024-03-02")
        // Beta, created 2024-03-02 01:00, is the only task inside a one-day range whose end is
        // that same day.
        compose.onNodeWithText("截止日期").performTextInput("2024-03-02")
        counts(1)
        compose.onNodeWithText("起始日期").performTextClearance()
        compose.onNodeWithText("起始日期").performTextInput("2024-03-03")
        counts(0)
        compose.onNodeWithText("请填写有效日期范围").assertExists()
        compose.onNodeWithText("起始日期").performTextClearance()
        compose.onNodeWithText("截止日期").performTextClearance()
        // Newest first by default; by progress a task without a total comes last.
        assertTrue(top("Gamma") < top("Beta") && top("Beta") < top("Alpha"))
        click("下载进度")
        // By progress: Alpha 100%, then Gamma 25% (50/200), then Beta with total 0.
        assertTrue(top("Alpha") < top("Gamma") && top("Gamma") < top("Beta"))
        compose.onNodeWithContentDescription("选择任务 Beta").performClick()
        counts(3, 1)
        // Select all takes every shown row, and a second tap clears them.
        click("全选")
        counts(3, 3)
        click("全选")
        counts(3, 0)
    }

    @Test fun pauseThenCancelDropsThePartialFile() {
        open(task("Clip", "queued"))
        // A partial file is written so the test can prove cancel-with-cleanup deletes it.
        val part = partialFile(app, email, "Clip").apply { parentFile!!.mkdirs(); writeText("half") }
        click("取消")
        // The first cancel only asks; backing out leaves the task queued.
        click("保持任务")
        assertEquals("queued", state("Clip"))
        click("暂停")
        assertEquals("paused", state("Clip"))
        click("更多")
        click("取消任务")
        compose.onNodeWithText("取消并清理下载临时数据").assertExists()
        // Only after this confirmation is the task canceled and its partial file removed.
        click("取消并清理")
        assertEquals("canceled", state("Clip"))
        assertFalse(part.exists())
    }

    @Test fun priorityFrontReparseAndResume() {
        open(task("Clip", "paused"))
        click("高")
        // Choosing "高" stores priority 1.
        assertEquals(1, store.find(email, "Clip")!!.priority)
        click("更多")
        click("移到最前")
        // Moving to the front gives a negative order, ahead of tasks at zero or above.
        assertTrue(store.find(email, "Clip")!!.order < 0)
        click("更多")
        click("重新解析")
        // Reparse waits for confirmation, held as text in pendingConfirmation, and is dismissed
        // here.
        assertTrue(model.pendingConfirmation.contains("重新解析"))
        compose.runOnUiThread { model.cancelParseConfirmation() }
        click("继续")
        // Resume only stages the task in pendingDownloads; nothing starts until confirmDownloads.
        assertEquals(listOf("Clip"), model.pendingDownloads.map { it.id })
        compose.runOnUiThread { model.confirmDownloads() }
        assertTrue(state("Clip") != "paused")
    }

    @Test fun retryOpenAndShare() {
        // Only Done gets a uri, file name and mime type, which the open and share actions use.
        open(task("Broken", "failed"), task("Done", "completed").copy(uri = "file:///sdcard/Download/WFD/Done.mp4", fileName = "Done.mp4", mime = "video/mp4"))
        click("重试")
        assertEquals(listOf("Broken"), model.pendingDownloads.map { it.id })
        compose.runOnUiThread { model.cancelDownloadConfirmation() }
        click("打开")
        assertEquals(Intent.ACTION_VIEW, shadowOf(compose.activity.application).nextStartedActivity.action)
        click("分享")
        // Share wraps its intent in a chooser, unlike open.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(compose.activity.application).nextStartedActivity.action)
    }

    @Test fun pauseAllResumeAllAndTheChosen() {
        open(task("Queued", "queued"), task("Paused", "paused", days = 1), task("Failed", "failed", days = 2))
        click("全部暂停")
        // Pause all moves the queued task to paused.
        assertEquals("paused", state("Queued"))
        click("全部继续")
        // After pausing, both paused tasks are offered for resume, while the failed one is not.
        assertEquals(setOf("Queued", "Paused"), model.pendingDownloads.map { it.id }.toSet())
        compose.runOnUiThread { model.cancelDownloadConfirmation() }
        compose.onNodeWithContentDescription("选择任务 Paused").performClick()
        compose.onNodeWithContentDescription("选择任务 Failed").performClick()
        // Resume-selected stages the failed task too, yet retry-selected below takes only the
        // failed one.
        click("继续所选")
        assertEquals(setOf("Paused", "Failed"), model.pendingDownloads.map { it.id }.toSet())
        compose.runOnUiThread { model.cancelDownloadConfirmation() }
        click("重试所选")
        assertEquals(listOf("Failed"), model.pendingDownloads.map { it.id })
    }

    @Test fun clearHistoryKeepsOpenTasks() {
        open(task("Done", "completed"), task("Gone", "canceled"), task("Broken", "failed"), task("Paused", "paused"))
        val part = partialFile(app, email, "Broken").apply { parentFile!!.mkdirs(); writeText("half") }
        click("清空历史")
        click("删除")
        // Completed, canceled and failed tasks are removed, and the paused one stays.
        assertEquals(listOf("Paused"), store.list(email).map { it.id })
        // Clearing a failed task also deletes its partial file.
        assertFalse(part.exists())
    }

    @Test fun damagedRecordIsRestoredFromItsBackup() {
        open(task("Clip", "paused"))
        app.getSharedPreferences("wfd_download_queue", Context.MODE_PRIVATE).edit()
            .putString("account_" + AccountKeys.storageKey(email), "{broken").commit()
        compose.runOnUiThread { model.refreshDownloadTasks() }
        compose.waitForIdle()
        // While damaged, the queue is read-only, so clearing history is disabled.
        compose.onNodeWithText("清空历史").assertIsNotEnabled()
        click("清除此损坏记录并解除锁定")
        click("恢复")
        assertFalse(model.queueReadOnly)
        // The backup written when Clip was seeded brings it back.
        assertEquals(listOf("Clip"), model.downloadTasks.map { it.id })
    }

    @Test fun exportsTheFilteredListAsCsv() {
        open(task("Alpha", "completed"), task("=Beta", "failed", "twitter"))
        click("X")
        // The button counts only the filtered rows, here the single X task.
        click("导出 CSV（1）")
        val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        // Export asks the system to create a document with this suggested name.
        assertEquals("wfd-workflow-queue.csv", request.getStringExtra(Intent.EXTRA_TITLE))
        val uri = Uri.parse("content://docs/queue.csv")
        val out = ByteArrayOutputStream()
        // Registering the uri routes the app's write into this in-memory stream.
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitUntil(5_000) { out.size() > 0 }
        // The output starts with a UTF-8 byte-order mark and uses CRLF. Two parts after the split
        // means one header, one row and no trailing line break.
        val lines = out.toString("UTF-8").removePrefix("\uFEFF").split("\r\n")
        assertEquals(2, lines.size)
        // Times are written as local date and time, "=Beta" gets a leading apostrophe, and the
        // state is written as its label.
        assertTrue(lines[1].startsWith("\"2024-03-01 01:00:00\",\"'=Beta\"") && lines[1].contains("\"失败\""))
    }

    @Test fun damagedStoreStaysReadOnlyUntilRestored() {
        // Without the UI, the store runs on Robolectric's own application.
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val queue = app.getSharedPreferences("wfd_download_queue", Context.MODE_PRIVATE)
        val store = DownloadQueueStore(app)
        // A record holding another account's task counts as damaged, and with no backup it stays so.
        queue.edit().putString("account_" + AccountKeys.storageKey(email),
            DownloadTaskCodec.encode(listOf(task("Other", "paused").copy(account = "x@example.com")))).commit()
        assertTrue(store.isReadOnly(email))
        // No backup exists for this account, so restoring fails and the lock stays.
        assertFalse(store.restoreBackup(email))
        assertTrue(store.isReadOnly(email))
        val other = "r${System.nanoTime()}@example.com"
        val mine = task("Clip", "downloading").copy(account = other)
        // A good write, which gives this account a backup to restore from later.
        store.upsert(mine)
        val key = "account_" + AccountKeys.storageKey(other)
        queue.edit().putString(key, "{broken").commit()
        assertTrue(store.isReadOnly(other))
        // A read-only queue lists as empty.
        assertEquals(emptyList<DownloadTask>(), store.list(other))
        // Writes are refused with ApiException while the record is damaged.
        assertThrows(ApiException::class.java) { store.upsert(mine) }
        // The damaged text is kept under its original preferences key.
        assertEquals("{broken", store.preservedRecords()[key])
        assertTrue(store.restoreBackup(other))
        assertFalse(store.isReadOnly(other))
        // The restored task comes back paused, and the damaged text is still kept.
        assertEquals("paused", store.find(other, "Clip")!!.state)
        assertTrue(store.preservedRecords().values.contains("{broken"))
    }
}
