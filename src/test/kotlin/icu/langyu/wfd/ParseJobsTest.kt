/*
 * Runs parse jobs through the home screen against a stub server that builds each result from its
 * link. Accounts are created directly through AccountApi. Login goes through model.submit, and
 * each paste replaces the single text field before a button is tapped by its semantics action.
 * Each test then checks the model's batchResults, pending parses and points against the server's
 * ledger. A new account holds 100 points and each parsed work costs 5, so three works leave 85.
 */
package icu.langyu.wfd

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** Parse jobs from the home screen against the stand-in server, which builds each result from its link. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ParseJobsTest {
    // An older build on offer keeps the update page from covering the screen.
    private val standIn = StandInRule("--update-version", "0.0.1")
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The server rule is outermost, so wfd.server is set before the activity starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val app = RuntimeEnvironment.getApplication()
    /**
     * model and server are getters because the activity and the server only exist once the rules
     * have run.
     */
    private val model get() = compose.activity.model
    private val server get() = standIn.server

    /** Waits for [condition], moving the main looper's clock on so the model's delays (1.5 s between status queries) pass. */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(20_000) { condition() || false.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } }
    /**
     * Matches by substring, so a longer message that contains the text also counts.
     */
    private fun shown(text: String) = waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the button labelled [text] the way an accessibility service does, wherever it is on the page. */
    private fun tap(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Registers with the code the server issued, then logs out so the app itself performs the
     * login.
     */
    private fun register(email: String) = AccountApi(app).run {
        sendCode(email); register(email, "secret1", "secret1", server.lastCode(email)); logout()
    }

    /**
     * Waits until the login screen is idle before submitting, so the call is not dropped while a
     * request is running.
     */
    private fun logIn(email: String = EMAIL) {
        waitFor { model.screen == Screen.Login && !model.busy }
        compose.runOnUiThread { model.submit(false, email, "secret1", "", "", false) }
        waitFor { model.screen == Screen.Home }
    }

    private fun signIn() { register(EMAIL); logIn() }

    /** Pastes [text] into the link field and taps 解析. */
    private fun paste(text: String) {
        // Replaces the whole field, so each paste starts from an empty draft.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        tap("解析")
    }

    /**
     * Waits for exactly count results with the model idle, not only for the first one.
     */
    private fun parseAndConfirm(text: String, count: Int) {
        paste(text)
        tap("确认")
        waitFor { !model.busy && model.batchResults.size == count }
    }

    @Test
    fun severalLinksAreParsedInTurnForFivePointsEach() {
        signIn()
        // The word between the links is ignored: three works are counted, 3 × 5 = 15 points.
        paste("$DOUYIN\n看看 $KUAISHOU\n$TWITTER")
        shown("共 3 条去重后的具体作品，预计最多消耗 15 积分")
        tap("确认")
        waitFor { !model.busy && model.batchResults.size == 3 }
        assertEquals(listOf("douyin", "kuaishou", "twitter"), model.batchResults.map { it.platform })
        // Both the server and the model must show 100 − 15 = 85.
        assertEquals(85, server.points(EMAIL))
        assertEquals(85, model.points)
        compose.onNodeWithText("示例作品 $TWITTER_ID").assertExists()
        compose.onNodeWithText("保留的解析结果（3）").assertExists()
        // Tapping a saved result makes it the current result.
        tap("1. 示例作品 AbCdEf", substring = true)
        assertEquals(model.batchResults[0], model.result)

        // The same work again is charged again, and the confirmation says so.
        paste(TWITTER)
        shown("检测到已解析或已下载的作品，再次解析会再次收费。共 1 条")
        tap("取消")
        // Kuaishou was parsed in the batch above, so it gets the same repeat warning as X.
        paste(KUAISHOU)
        shown("检测到已解析或已下载的作品，再次解析会再次收费。共 1 条")
    }

    @Test
    fun cancellingStopsTheLinksNotYetSent() {
        signIn()
        paste("$DOUYIN $KUAISHOU $TWITTER")
        tap("确认")
        // Stops while the first of three links is in flight; only that one is charged, 100 − 5 =
        // 95.
        waitFor { model.status.startsWith("正在解析 1/3") }
        tap("停止")
        waitFor { !model.busy }
        assertEquals(listOf("douyin"), model.batchResults.map { it.platform })
        assertEquals(95, server.points(EMAIL))
    }

    @Test
    fun refusedLinksAndServiceBlocksChargeNothing() {
        // The third value is shown as the platform announcement.
        server.setConfig(null, null, "今晚十点升级")
        signIn()
        shown("平台公告：今晚十点升级")
        paste("https://www.douyin.com/user/MS4wLjABAAAA")
        shown("仅支持抖音作品链接，不支持用户主页，请分享具体作品")
        // One unsupported link refuses the whole paste, so the Douyin link beside it never reaches
        // confirmation.
        paste("$DOUYIN https://www.bilibili.com/video/BV1xx411c7mD")
        shown("目前只支持抖音、快手和 X 的具体作品链接")
        assertEquals("", model.pendingConfirmation)

        server.setConfig("服务维护中，稍后再来", null, "今晚十点升级")
        compose.runOnUiThread { model.refreshConfig() }
        shown("服务维护中，稍后再来")
        // Once the maintenance message is set, the announcement is no longer shown.
        assertTrue(compose.onAllNodesWithText("平台公告", substring = true).fetchSemanticsNodes().isEmpty())
        paste(DOUYIN)
        // The paste adds a second copy of the maintenance message instead of opening a
        // confirmation, and nothing is charged.
        waitFor { compose.onAllNodesWithText("服务维护中，稍后再来").fetchSemanticsNodes().size == 2 }
        assertEquals("", model.pendingConfirmation)
        assertEquals(100, server.points(EMAIL))
    }

    /**
     * A request cut off by a sign-out keeps its id; another account never sees its reply, a new batch
     * waits for it, and querying it settles it with no second charge.
     */
    @Test
    fun anUnsettledRequestIsResumedWithoutANewCharge() {
        register(OTHER)
        signIn()
        paste(DOUYIN)
        tap("确认")
        // Waits until the charge has landed, then logs out at once so the request is left
        // unsettled on this device.
        waitFor { server.points(EMAIL) == 95 }
        compose.runOnUiThread { model.logout() }
        logIn(OTHER)
        compose.waitForIdle()
        // Another account sees neither the pending request nor its results.
        assertEquals(0, model.pendingParseCount)
        assertTrue(model.batchResults.isEmpty() && model.result == null)
        compose.runOnUiThread { model.logout() }

        logIn()
        // Back on the first account the request is pending again, and a new batch is refused until
        // it is queried.
        waitFor { model.pendingParseCount == 1 }
        paste(KUAISHOU)
        tap("确认")
        shown("有尚未确定的请求，请先查询，避免重复付费")
        tap("查询")
        waitFor { !model.busy && model.pendingParseCount == 0 }
        // Querying yields the one Douyin result. The balance stays at 95 and the other account
        // keeps 100.
        assertEquals(listOf("douyin"), model.batchResults.map { it.platform })
        assertEquals(95, server.points(EMAIL))
        assertEquals(100, server.points(OTHER))
    }

    /** An id the server never received comes back "unknown" and is sent again under that same id. */
    @Test
    fun anUnknownRequestIsResubmittedUnderItsId() {
        signIn()
        // Records a request id with its link as if it had been sent, although the server never
        // received it.
        compose.runOnUiThread { ParseRecoveryStore(app, EMAIL).put("lost-request-1", KUAISHOU) }
        compose.runOnUiThread { model.resumePendingParses() }
        waitFor { !model.busy && model.batchResults.size == 1 }
        assertEquals(0, model.pendingParseCount)
        assertEquals(95, server.points(EMAIL))
        val ledger = AccountApi(app).transactions(0, EMAIL).optJSONArray("rows")!!
        // Exactly one parse_charge row must exist, and it carries the recorded id, so the resend
        // reused it.
        assertEquals("lost-request-1", (0 until ledger.length()).map { ledger.getJSONObject(it) }
            .single { it.optString("reason") == "parse_charge" }.optString("request_id"))
    }

    @Test
    fun resultCardPostsPiecesAndPreviews() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // A negative preparation delay keeps each player preparing until the test fires its
        // prepared listener.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, -1) }
        signIn()
        parseAndConfirm(CARD, 1)
        val result = model.result!!
        // Image set of three, a video, and a video with its audio.
        assertEquals(listOf(3, 1, 2), result.items.map { model.piecesOf(it).size })
        assertEquals(6, model.selected.size)

        compose.onAllNodesWithText("点击查看")[0].performSemanticsAction(SemanticsActions.OnClick)
        waitFor { model.expanded == 0 }
        // After post 0 opens, the second remaining 点击查看 belongs to post 2.
        compose.onAllNodesWithText("点击查看")[1].performSemanticsAction(SemanticsActions.OnClick)
        waitFor { model.expanded == 2 }
        // A second tap while the clip is still preparing starts it over; like a device's player,
        // this one refuses a new source while it prepares.
        tap("播放")
        // single() also checks that only one player is preparing at this point.
        val audio = players.single { it.state == ShadowMediaPlayer.State.PREPARING }
        audio.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        tap("播放")
        compose.runOnUiThread { audio.invokePreparedListener() }
        shown("暂停")
        compose.onNodeWithText("0:00 / 0:00").assertExists()

        // The post boxes come first, then the pieces of the open post.
        val boxes = compose.onAllNodes(isToggleable())
        // Boxes 0–2 are the posts and 3–4 are post 2's pieces. Unchecking box 4 drops 2:1 and
        // leaves post 2 off; checking post 2 restores both of its pieces. Unchecking post 0 drops
        // its three, leaving 1:0, 2:0 and 2:1.
        boxes[4].performSemanticsAction(SemanticsActions.OnClick)
        assertFalse("2:1" in model.selected)
        boxes[2].assertIsOff()
        boxes[2].performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(model.postChecked(2))
        boxes[0].performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(setOf("1:0", "2:0", "2:1"), model.selected)
        tap("下载所选")
        shown("确认下载 3 个文件？")
        tap("取消")
        tap("下载全部")
        shown("确认下载 6 个文件？")
        // The delay, in minutes, is checked before anything is queued: at most a week.
        compose.onNode(hasSetTextAction() and hasText("0")).performTextReplacement("20000")
        tap("确认")
        shown("请输入 0–10080 分钟")
        compose.onNode(hasSetTextAction() and hasText("20000")).performTextReplacement("30")
        tap("确认")
        waitFor { DownloadQueueStore(app).list(EMAIL).size == 6 }
        // A 30-minute delay puts every task between 29 and 30 minutes ahead, which leaves room for
        // the time the queueing took.
        assertTrue(DownloadQueueStore(app).list(EMAIL).all { it.scheduledAt - System.currentTimeMillis() in 29 * 60_000L..30 * 60_000L })
    }

    @Test
    fun resultCardActions() {
        signIn()
        parseAndConfirm(CARD, 1)
        val result = model.result!!
        tap("复制")
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(result.title, clip.primaryClip!!.getItemAt(0).text)

        val target = Uri.parse("content://test/metadata.json")
        val written = ByteArrayOutputStream()
        // Writes to target then land in written, so the export can be read back.
        shadowOf(app.contentResolver).registerOutputStream(target, written)
        tap("导出")
        val picker = shadowOf(compose.activity).nextStartedActivityForResult.intent
        // The document picker is offered the result's filename base plus .json.
        assertEquals(result.filenameBase() + ".json", picker.getStringExtra(Intent.EXTRA_TITLE))
        // Answers the picker as if the user chose target; the export is then written there.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(target)) }
        waitFor { written.size() > 0 }
        val exported = JSONObject(written.toString("UTF-8"))
        assertEquals(result.title, exported.getString("title"))
        assertEquals(3, exported.getJSONArray("items").length())

        tap("封面")
        waitFor { DownloadQueueStore(app).list(EMAIL).isNotEmpty() }
        val saved = DownloadQueueStore(app).list(EMAIL).single()
        // The cover is saved at once and stored as completed, and its total equals the bytes that
        // were written.
        assertEquals("completed", saved.state)
        val bytes = app.contentResolver.openInputStream(Uri.parse(saved.uri))!!.use { it.readBytes() }
        assertEquals(saved.total, bytes.size.toLong())

        tap("页面")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(result.pageUrl, opened.dataString)

        tap("源")
        waitFor { model.result == null }
        // 源 clears the result and puts the link back into the draft.
        assertEquals(CARD, model.draft)
        compose.runOnUiThread { model.selectBatchResult(0) }
        // 换一条 also clears the current result after a saved one is selected.
        tap("换一条")
        waitFor { model.result == null }
    }

    private companion object {
        const val EMAIL = "parse@example.com"
        const val OTHER = "other@example.com"
        const val DOUYIN = "https://v.douyin.com/AbCdEf/"
        const val KUAISHOU = "https://www.kuaishou.com/short-video/3xabc123"
        const val TWITTER_ID = "1234567890123456789"
        const val TWITTER = "https://twitter.com/wfd_demo/status/$TWITTER_ID"
        /** The stand-in makes this one an image set of three, a video, and a video with its audio. */
        const val CARD = "https://www.kuaishou.com/short-video/7312345678901234568"
    }
}
