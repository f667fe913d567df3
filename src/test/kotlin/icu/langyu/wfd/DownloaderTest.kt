/*
 * Drives the download engine end to end against the stub server. Each test signs a fresh account
 * in, saves portable settings, queues one DownloadTask through DownloadQueueStore and starts it
 * with DownloadService. It then polls the store until the task reaches the wanted state. Saved
 * bytes are read back through the content resolver and compared with what the server's plain GET
 * returns for the same path, so the engine must copy the served media unchanged. Pause and cancel
 * tests cap the speed so the task can be caught mid-transfer.
 */
package icu.langyu.wfd

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** The engine against the project's stand-in server and its media relay (Range, strong ETag). */
@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    @get:Rule val standIn = StandInRule()
    private val app = RuntimeEnvironment.getApplication()
    // The queue store's lock list lives for the whole process, so every test has its own account.
    private val email = "d${System.nanoTime()}@example.com"
    /**
     * Only this link's path reaches the server in media(); its host is dropped there.
     */
    private val video = "https://cdn.example/files/douyin-7/clip.mp4"

    /**
     * Registers with the code the server last issued for this address, then logs in so tasks can
     * be queued under the account.
     */
    @Before fun signIn() {
        val api = AccountApi(app)
        api.sendCode(email)
        api.register(email, "secret1", "secret1", standIn.server.lastCode(email))
        api.login(email, "secret1", remember = false)
    }

    /** The bytes the relay serves for a media link, read from the stand-in's plain GET. */
    private fun media(url: String) = URL(standIn.server.baseUrl() + URL(url).path).readBytes()

    /**
     * Every test saves its settings before it queues anything. With {title}_{index}, the title
     * "Clip" and the selector "0:1", the first test expects the name Clip_0_1 plus the link's
     * extension.
     */
    private fun settings(speed: Int = 0, wifiOnly: Boolean = false) = AppSettings(app, email).savePortable(
        JSONObject().put("namingTemplate", "{title}_{index}").put("folderMode", "platform")
            .put("notifyComplete", true).put("unmeteredOnly", wifiOnly).put("speedLimitKib", speed)
    )

    /**
     * The store may assign the id, so the id returned by enqueue is the one handed to
     * DownloadService.run and to waitFor.
     */
    private fun enqueue(url: String = video, id: String = java.util.UUID.randomUUID().toString()): String {
        val task = DownloadTask(id = id, account = email, url = url, title = "Clip", type = "video", referer = "",
            state = "paused", platform = "douyin", selector = "0:1")
        // single() fails the test unless exactly one id comes back for the one task. The resume
        // test passes the task's own id in the third argument instead of an empty set.
        return DownloadQueueStore(app).enqueue(email, listOf(task), emptySet()).single()
            .also { DownloadService.run(app, email, listOf(it)) }
    }

    /**
     * Polls every 20 ms for up to 15 s and returns the first stored snapshot that passes. On
     * timeout the error shows the last stored task, or null.
     */
    private fun waitFor(id: String, test: (DownloadTask) -> Boolean): DownloadTask {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            DownloadQueueStore(app).find(email, id)?.takeIf(test)?.let { return it }
            Thread.sleep(20)
        }
        error("timed out: ${DownloadQueueStore(app).find(email, id)}")
    }

    /**
     * task.uri holds the content Uri of the saved file; !! fails the test if the resolver cannot
     * open it.
     */
    private fun savedBytes(task: DownloadTask) = app.contentResolver.openInputStream(Uri.parse(task.uri))!!.use { it.readBytes() }

    @Test fun savesIntoDownloadsAndNotifies() {
        settings()
        val task = waitFor(enqueue("https://cdn.example/files/douyin-7/cover.png")) { it.state == "completed" }
        assertEquals("Clip_0_1.png", task.fileName)
        assertEquals("image/png", task.mime)
        assertArrayEquals(media("https://cdn.example/files/douyin-7/cover.png"), savedBytes(task))
        val path = app.contentResolver.query(Uri.parse(task.uri), arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        // folderMode "platform" with platform "douyin" puts the file under Download/WFD/douyin;
        // trimEnd accepts a stored path with or without a final slash.
        assertEquals("Download/WFD/douyin", path.trimEnd('/'))
        // A finished download leaves no partial file behind.
        assertFalse(partialFile(app, email, task.id).exists())
        // notifyComplete is on, so exactly one notification is expected for one finished task.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        assertTrue(openDownload(app, task))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        assertTrue(shareDownload(app, task))
        // A failed task cannot be shared, even with the same uri.
        assertFalse(shareDownload(app, task.copy(state = "failed")))
        val audio = waitFor(enqueue("https://cdn.example/files/douyin-7/0-1.wav")) { it.state == "completed" }
        assertArrayEquals(media("https://cdn.example/files/douyin-7/0-1.wav"), savedBytes(audio))
    }

    @Test fun pauseKeepsBytesAndResumeAppendsWithRange() {
        settings(speed = 64)
        val id = enqueue()
        // Waiting for done > 0 makes the pause land after some bytes have arrived.
        waitFor(id) { it.state == "downloading" && it.done > 0 }
        DownloadService.pauseOne(app, email, id)
        val paused = waitFor(id) { it.state == "paused" }
        // Gives the engine 300 ms to settle before the partial file is measured.
        Thread.sleep(300)
        val kept = partialFile(app, email, id).length()
        // The kept length must lie strictly between 0 and the full size: a pause keeps partial
        // bytes and does not finish the file.
        assertTrue(kept in 1 until media(video).size.toLong() && paused.done > 0)
        // Clears the speed cap so the resumed transfer finishes within waitFor's 15 s.
        settings()
        DownloadQueueStore(app).enqueue(email, listOf(paused), setOf(id))
        DownloadService.run(app, email, listOf(id))
        val task = waitFor(id) { it.state == "completed" }
        // The last media request must end with the Range the resume sent. With 4096 bytes kept,
        // the log line ends with "bytes=4096-", which shows the engine appended rather than
        // starting over.
        assertTrue(standIn.server.log().last { "/v1/media" in it }.endsWith("bytes=$kept-"))
        assertArrayEquals(media(video), savedBytes(task))
    }

    @Test fun cancelDeletesPartialBytes() {
        settings(speed = 64)
        val id = enqueue()
        waitFor(id) { it.state == "downloading" && it.done > 0 }
        DownloadService.cancel(app, email, id)
        // Gives the cancel 300 ms to take effect before the state and the partial file are
        // checked.
        Thread.sleep(300)
        assertEquals("canceled", DownloadQueueStore(app).find(email, id)?.state)
        assertFalse(partialFile(app, email, id).exists())
    }

    @Test fun expiredAddressFailsWithReparseHint() {
        settings()
        // The server treats this path as gone, so the task fails and its error is the EXPIRED
        // label followed by the re-parse hint.
        val task = waitFor(enqueue("https://cdn.example/gone.mp4")) { it.state == "failed" }
        assertEquals("${FailureKind.EXPIRED.label}，请重新解析", task.error)
    }

    @Test fun wifiOnlyPausesOnMeteredNetwork() {
        settings(wifiOnly = true)
        // With unmeteredOnly on, the test host's network counts as metered, so the task parks as
        // paused with a reason instead of failing.
        val task = waitFor(enqueue()) { it.state == "paused" }
        assertTrue(task.error.contains("计量网络"))
    }

    @Test fun interruptedTaskComesBackPaused() {
        // No service runs here. recover turns a task left in "downloading" into "paused" and keeps
        // its 5 done bytes, so a resume can continue from them.
        val task = DownloadTask(account = email, url = "u", title = "", type = "video", referer = "", state = "downloading", done = 5)
        assertEquals("paused", DownloadState.recover(task).state)
        assertEquals(5, DownloadState.recover(task).done)
        assertEquals("已暂停", DownloadState.label("paused"))
        // Failed tasks count as history; queued ones do not.
        assertTrue(DownloadState.isHistory("failed") && !DownloadState.isHistory("queued"))
    }
}
