package icu.langyu.wfd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Parser.batch, the gate every pasted text passes before anything is charged. */
class ParseRulesTest {
    private fun refusal(text: String) = assertThrows(ApiException::class.java) { Parser.batch(text) }.message

    @Test
    fun batchTakesAtMostAHundredLinksAndEachWorkOnce() {
        val links = (1..100).map { "https://twitter.com/someone/status/$it" }
        assertEquals(links, Parser.batch(links.joinToString("\n")))
        // The limit counts the pasted links, before repeats are dropped.
        assertEquals("一次最多 100 条作品链接", refusal(List(101) { links[0] }.joinToString(" ")))
        // Words around the links are ignored, and one work under two addresses is parsed once.
        assertEquals(
            listOf("https://www.douyin.com/video/7312345678901234567", "https://twitter.com/a/status/5"),
            Parser.batch(
                "看看 https://www.douyin.com/video/7312345678901234567 和 " +
                    "https://www.iesdouyin.com/share/video/7312345678901234567/ https://twitter.com/a/status/5 https://twitter.com/b/status/5",
            ),
        )
    }

    @Test
    fun oneRefusedLinkRefusesTheWholeBatch() {
        assertEquals("仅支持抖音作品链接，不支持用户主页，请分享具体作品", refusal("https://twitter.com/a/status/1 https://www.douyin.com/user/abc"))
        assertEquals("请分享具体作品，不支持主页、直播或搜索页", refusal("https://www.kuaishou.com/profile/3xabc"))
        assertEquals("请粘贴一条 X 帖子链接，不支持主页", refusal("https://twitter.com/someone"))
        assertEquals("目前只支持抖音、快手和 X 的具体作品链接", refusal("https://www.youtube.com/watch?v=abc"))
        assertEquals("没有识别到有效链接", refusal("没有链接"))
    }
}
