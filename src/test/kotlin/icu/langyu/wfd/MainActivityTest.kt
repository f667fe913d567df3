/*
 * Starts MainActivity against a stub server that offers version 1.0.32 and waits until the model
 * shows the login screen. It then prints every text in the unmerged semantics tree and saves a PNG
 * of the window to target/start.png. The RuleChain starts the server before the activity, so the
 * app's first requests reach it.
 */
package icu.langyu.wfd

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app's start here: MainActivity against the stand-in, its texts printed and a screenshot in target/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    private val standIn = StandInRule("--update-version", "1.0.32")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun startsOnTheLoginScreen() {
        // Polls the model's screen for up to 10 s.
        compose.waitUntil(10_000) { compose.activity.model.screen == Screen.Login }
        compose.onNodeWithText("忘记密码").assertExists()
        compose.waitForIdle()
        println("== screen texts ==")
        // Uses the unmerged tree so texts inside merged nodes are printed too.
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        val view = compose.activity.window.decorView
        // The bitmap takes the window size from the w411dp-h891dp qualifier; NATIVE graphics mode
        // makes the draw produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }

    /**
     * Depth first: a node's own texts come before those of its children.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
