package icu.langyu.wfd

import android.app.NotificationManager
import android.net.Uri
import android.provider.MediaStore
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Collections

/** The engine against a local stand-in of the account server's media relay. */
@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val email = "a@example.com"
    private val media = ByteArray(300 * 1024) { (it % 251).toByte() }
    private val ranges = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var server: HttpServer

    @Before fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/login") { ex ->
            val body = """{"ok":true,"email":"$email","token":"t"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        // Like the relay: a strong ETag, and Range honoured with 206 and Content-Range.
        server.createContext("/v1/media") { ex ->
            val url = JSONObject(ex.requestBody.readBytes().decodeToString()).getString("url")
            val range = ex.requestHeaders.getFirst("Range").orEmpty().also { ranges += it }
            if (url.endsWith("gone")) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
            val from = range.removePrefix("bytes=").removeSuffix("-").toIntOrNull() ?: 0
            ex.responseHeaders.add("ETag", "\"v1\"")
            ex.responseHeaders.add("Content-Type", "video/mp4")
            if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${media.size - 1}/${media.size}")
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (media.size - from).toLong())
            runCatching { ex.responseBody.use { it.write(media, from, media.size - from) } }
        }
        server.start()
        System.setProperty("wfd.server", "http://127.0.0.1:${server.address.port}")
        AccountApi(app).login(email, "pw", remember = false)
    }

    @After fun tearDown() = server.stop(0)

    private fun settings(speed: Int = 0, wifiOnly: Boolean = false) = AppSettings(app, email).savePortable(
        JSONObject().put("namingTemplate", "{title}_{index}").put("folderMode", "platform")
            .put("notifyComplete", true).put("unmeteredOnly", wifiOnly).put("speedLimitKib", speed)
    )

    private fun enqueue(url: String = "https://cdn.example/a.mp4", id: String = java.util.UUID.randomUUID().toString()): String {
        val task = DownloadTask(id = id, account = email, url = url, title = "Clip", type = "video", referer = "",
            state = "paused", platform = "douyin", selector = "0:1")
        return DownloadQueueStore(app).enqueue(email, listOf(task), emptySet()).single()
            .also { DownloadService.run(app, email, listOf(it)) }
    }

    private fun waitFor(id: String, test: (DownloadTask) -> Boolean): DownloadTask {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            DownloadQueueStore(app).find(email, id)?.takeIf(test)?.let { return it }
            Thread.sleep(20)
        }
        error("timed out: ${DownloadQueueStore(app).find(email, id)}")
    }

    @Test fun savesIntoDownloadsAndNotifies() {
        settings()
        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).setNextDatabaseIdForInserts(6)
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/7"), saved)
        val task = waitFor(enqueue()) { it.state == "completed" }
        assertEquals("Clip_0_1.mp4", task.fileName)
        assertEquals("video/mp4", task.mime)
        assertEquals("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/7", task.uri)
        assertArrayEquals(media, saved.toByteArray())
        val values = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals("Download/WFD/douyin", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertFalse(partialFile(app, email, task.id).exists())
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test fun pauseKeepsBytesAndResumeAppendsWithRange() {
        settings(speed = 64)
        val id = enqueue()
        waitFor(id) { it.state == "downloading" && it.done > 0 }
        DownloadService.pauseOne(app, email, id)
        val paused = waitFor(id) { it.state == "paused" }
        Thread.sleep(300)
        val kept = partialFile(app, email, id).length()
        assertTrue(kept in 1 until media.size.toLong() && paused.done > 0)
        settings()
        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        DownloadQueueStore(app).enqueue(email, listOf(paused), setOf(id))
        DownloadService.run(app, email, listOf(id))
        waitFor(id) { it.state == "completed" }
        assertEquals("bytes=$kept-", ranges.last())
        assertArrayEquals(media, saved.toByteArray())
    }

    @Test fun cancelDeletesPartialBytes() {
        settings(speed = 64)
        val id = enqueue()
        waitFor(id) { it.state == "downloading" && it.done > 0 }
        DownloadService.cancel(app, email, id)
        Thread.sleep(300)
        assertEquals("canceled", DownloadQueueStore(app).find(email, id)?.state)
        assertFalse(partialFile(app, email, id).exists())
    }

    @Test fun expiredAddressFailsWithReparseHint() {
        settings()
        val task = waitFor(enqueue("https://cdn.example/gone")) { it.state == "failed" }
        assertEquals("${FailureKind.EXPIRED.label}，请重新解析", task.error)
    }

    @Test fun wifiOnlyPausesOnMeteredNetwork() {
        settings(wifiOnly = true)
        val task = waitFor(enqueue()) { it.state == "paused" }
        assertTrue(task.error.contains("计量网络"))
    }

    @Test fun interruptedTaskComesBackPaused() {
        val task = DownloadTask(account = email, url = "u", title = "", type = "video", referer = "", state = "downloading", done = 5)
        assertEquals("paused", DownloadState.recover(task).state)
        assertEquals(5, DownloadState.recover(task).done)
        assertEquals("已暂停", DownloadState.label("paused"))
        assertTrue(DownloadState.isHistory("failed") && !DownloadState.isHistory("queued"))
    }
}
