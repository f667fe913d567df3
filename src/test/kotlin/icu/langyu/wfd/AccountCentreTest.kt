package icu.langyu.wfd

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The account centre (ledger, redeem, devices, feedback, favourites) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountCentreTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val app get() = RuntimeEnvironment.getApplication()
    private val model get() = compose.activity.model
    private val server get() = standIn.server

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000, condition)
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /** Registers [email] on the stand-in and signs the app in with it (not remembered). */
    private fun signIn(email: String, before: () -> Unit = {}) {
        AccountApi(app).apply { sendCode(email); register(email, "secret1", "secret1", server.lastCode(email)) }
        before()
        waitFor { model.screen == Screen.Login && !model.busy && model.updateCheckLabel.startsWith("清单") }
        model.dismissUpdate()
        model.submit(false, email, "secret1", "", "", false)
        waitFor { model.screen == Screen.Home }
    }

    private fun openAccount() {
        model.openAccount()
        waitFor { !model.transactionsLoading && model.transactions.isNotEmpty() }
    }

    @Test
    fun ledgerPagesFiltersExportsCopiesAndShowsARow() {
        signIn("ledger@example.com") { repeat(55) { server.adjustPoints("ledger@example.com", 1) } }
        openAccount()
        assertEquals(50, model.transactions.size)
        click("更多")
        waitFor { model.transactions.size == 56 }

        val csv = File.createTempFile("ledger", ".csv")
        val uri = Uri.fromFile(csv).also { shadowOf(app.contentResolver).registerOutputStreamSupplier(it) { csv.outputStream() } }
        assertEquals("已导出当前已加载的筛选明细", compose.toastOf { runBlocking { ledgerExport(app, uri, mutableStateOf(LedgerCsv.export(model.transactions)), model) } })
        val lines = csv.readText().split("\r\n")
        assertEquals("\uFEFF\"created\",\"delta\",\"balance\",\"reason\",\"status\",\"request_id\"", lines[0])
        assertEquals(57, lines.size)

        model.api.redeem(server.redeemCodes()[0])
        field("请求编号").performScrollTo().performTextInput("redeem-1")
        click("卡密兑换")
        click("筛选")
        waitFor { !model.transactionsLoading && model.transactions.size == 1 }
        click("复制编号")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("redeem-1", clipboard.primaryClip!!.getItemAt(0).text)
        click("详情")
        assertEquals(1, shown("\"request_id\": \"redeem-1\""))
    }

    @Test
    fun ledgerDatesAreCheckedAndTheEndDayIsIncluded() {
        signIn("dates@example.com")
        openAccount()
        for ((from, to) in listOf("2024-02-30" to "", "2024-3-01" to "", "" to "2024-13-01", "2024-03-02" to "2024-03-01")) {
            assertEquals("请填写有效账单日期范围", compose.toastOf { model.filterTransactions(from, to, "", "") })
        }
        model.filterTransactions("2000-01-01", "", "", "")
        waitFor { !model.transactionsLoading }
        assertEquals(1, model.transactions.size)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        model.filterTransactions("2000-01-01", "2000-01-31", "", "")
        waitFor { !model.transactionsLoading }
        assertEquals(0, model.transactions.size)
        model.filterTransactions(today, today, "registration_bonus", "")
        waitFor { !model.transactionsLoading }
        assertEquals(1, model.transactions.size)
    }

    @Test
    fun csvCellsThatASpreadsheetWouldRunAreQuoted() {
        assertEquals("\"'=SUM(A1)\"", LedgerCsv.cell("=SUM(A1)"))
        assertEquals("\"'  @cmd\"", LedgerCsv.cell("  @cmd"))
        assertEquals("\"'\tx\"", LedgerCsv.cell("\tx"))
        assertEquals("\"'-5\"", LedgerCsv.cell("-5"))
        assertEquals("\"say \"\"hi\"\"\"", LedgerCsv.cell("say \"hi\""))
        assertEquals("\"redeem-1\"", LedgerCsv.cell("redeem-1"))
    }

    @Test
    fun redeemRaisesThePointsAndAnEmptyCodeIsAskedFor() {
        signIn("redeem@example.com")
        openAccount()
        click("兑换")
        assertEquals(1, shown("请输入卡密"))
        val code = server.redeemCodes()[0]
        field("卡密").performScrollTo().performTextInput(code.lowercase())
        click("兑换")
        // The live profile may bring the new points before the redeem reply lands.
        waitFor { shown("兑换成功") >= 1 }
        assertEquals(100 + server.redeemValue(code), model.points)
    }

    @Test
    fun devicesRevokeOthersThenTheCurrentOneSignsOut() {
        signIn("devices@example.com") { AccountApi(app).login("devices@example.com", "secret1", false) }
        openAccount()
        waitFor { compose.onAllNodesWithText("撤销").fetchSemanticsNodes().size == 2 }
        click("撤销其他设备")
        compose.onAllNodesWithText("撤销").onLast().performClick()
        waitFor { compose.onAllNodesWithText("撤销").fetchSemanticsNodes().isEmpty() }
        click("刷新设备")
        waitFor { compose.onAllNodesWithText("撤销").fetchSemanticsNodes().size == 1 }
        assertEquals(1, shown("· 本机"))
        click("撤销")
        compose.onAllNodesWithText("撤销").onLast().performClick()
        waitFor { model.screen == Screen.Login }
    }

    @Test
    fun feedbackRetryReusesItsIdAndTicketsPage() {
        signIn("feedback@example.com")
        repeat(21) { model.api.feedback("旧反馈 $it", "old-$it") }
        openAccount()
        waitFor { shown("旧反馈") == 20 }
        click("更多反馈")
        waitFor { shown("旧反馈") == 21 }

        val address = System.getProperty("wfd.server")
        System.setProperty("wfd.server", "http://127.0.0.1:1")
        field("反馈内容").performScrollTo().performTextInput("无法下载")
        field("关联请求编号").performScrollTo().performTextInput(" redeem-9 ")
        click("提交反馈")
        waitFor { shown("提交结果未确定") == 1 }
        val draft = app.getSharedPreferences("feedback_" + AccountKeys.storageKey("feedback@example.com"), Context.MODE_PRIVATE)
        val id = draft.getString("client_request_id", null)!!
        System.setProperty("wfd.server", address)
        click("提交反馈")
        waitFor { shown(" · open") == 22 }
        field("反馈内容").performScrollTo().performTextInput("第二条")
        click("提交反馈")
        waitFor { shown(" · open") == 23 }
        val list = model.api.feedbackList()
        assertEquals(23, list.getInt("total"))
        val rows = list.getJSONArray("rows")
        assertEquals("", rows.getJSONObject(0).getString("request_id"))
        assertNotEquals(id, rows.getJSONObject(0).getString("client_request_id"))
        assertEquals(listOf(id, "redeem-9"), rows.getJSONObject(1).let { listOf(it.getString("client_request_id"), it.getString("request_id")) })
    }

    @Test
    fun favouritesSavedFromTheCardAreTaggedAndDeletedOnTheAccountScreen() {
        signIn("fav@example.com")
        model.result = ParseResult("示例作品", "douyin", "作者", "", items = emptyList(), pageUrl = "https://www.douyin.com/video/7")
        click("收藏")
        waitFor { model.favorites.size == 1 && !model.favoritesLoading }
        click("稍后再看")
        waitFor { model.favorites.singleOrNull()?.optString("kind") == "watch" && !model.favoritesLoading }
        openAccount()
        waitFor { shown("抖音 · 作者 · 稍后再看") == 1 }
        field("标签").performScrollTo().performTextInput("旅行 美食")
        click("保存标签")
        waitFor { shown("旅行（1） · 美食（1）") == 1 && !model.favoritesLoading }
        click("删除")
        waitFor { shown("抖音 · 作者") == 0 }
        assertEquals(0, model.api.favorites().getJSONArray("rows").length())
    }

    @Test
    fun tagLimitsAreCheckedBeforeAnyRequest() {
        signIn("tags@example.com")
        val row = JSONObject().put("source", "https://www.douyin.com/video/7").put("media_selector", "")
        for (tags in listOf(List(9) { "t$it" }, listOf("x".repeat(17)))) {
            assertEquals("标签最多 8 个，每个不超过 16 字", compose.toastOf { model.saveFavoriteTags(row, tags) })
        }
        assertFalse(server.logText().contains("/v1/favorites/save"))
        model.saveFavoriteTags(row, List(8) { "$it".repeat(16) })
        waitFor { server.logText().contains("/v1/favorites/save tags@example.com -> ok") }
    }
}
