package icu.langyu.wfd

import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import kotlin.coroutines.ContinuationInterceptor
import wfdstub.AndroidKeyStoreStandIn
import wfdstub.StubServer

/** Starts the stand-in server and points the app at it, as the README's start does. */
object StandIns {
    fun start(vararg flags: String): StubServer {
        AndroidKeyStoreStandIn.install()
        // Compose keeps one main dispatcher per JVM. A callback it posted just before Robolectric
        // cleared the main looper is lost and leaves it waiting for ever, so it is run here.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(main) as Runnable).run()
        // lifecycle keeps its factory, with the first test's Application, in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val server = StubServer.start(0, "--quiet", "--watch-wait-ms", "300", *flags)
        System.setProperty("wfd.server", server.baseUrl())
        return server
    }
}

/** The same as a rule, to be put outside the activity rule so the app starts against the stand-in. */
class StandInRule(private vararg val flags: String) : org.junit.rules.ExternalResource() {
    lateinit var server: StubServer
    override fun before() { server = StandIns.start(*flags) }
    override fun after() = server.stop()
}

/** Runs [action] on the main thread and returns the toast it raised, before the snackbar takes it. */
fun AndroidComposeTestRule<*, MainActivity>.toastOf(action: () -> Unit): String {
    var text = ""
    // Read once: each read of activity drains the main looper, where the snackbar takes the toast.
    val model = activity.model
    runOnUiThread { model.toast = ""; action(); text = model.toast }
    return text
}
