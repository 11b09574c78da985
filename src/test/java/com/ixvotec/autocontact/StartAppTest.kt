/*
 * The start: Robolectric, as the Android host, launches MainActivity through its factory and gates.
 * Run alone (see README) it prints the texts on the first screen and saves target/start-screen.png.
 */
package com.ixvotec.autocontact

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode lets view.draw below render real pixels for the screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    /**
     * The rule launches MainActivity itself, so the test sees the first screen its gates show on a
     * fresh Robolectric install.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun end() = closeHosts()

    @Test
    fun startShowsSignInForm() {
        rule.onNodeWithText("Auto Texts Schedule Msg Calls").assertExists()
        // Create account starts disabled because the form fields are empty.
        rule.onNodeWithText("Create account").assertIsNotEnabled()

        // Walks the unmerged semantics tree depth first, collecting plain texts and non-empty
        // field contents. Empty fields are filtered out.
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it).filter { t -> t.isNotEmpty() } } +
                n.children.flatMap { texts(it) }
        println("Screen texts:\n" + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n") { "  $it" })
        File("target").mkdirs()
        // The path is relative to the working directory, and mkdirs above creates the folder if it
        // is missing.
        File("target/start-screen.png").outputStream().use {
            val view = rule.activity.window.decorView
            // The bitmap takes the decor view's size, which is already laid out once the rule has
            // launched the activity.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: target/start-screen.png")
    }
}
