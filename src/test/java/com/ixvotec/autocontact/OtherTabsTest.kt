/*
 * Exercises the Templates, Settings, account card and Contact screens of App(vm). Each test starts
 * on an AppHost with empty database tables. The template test carries one EMAIL template through
 * add, edit, both pickers and delete. The settings test saves through the form, then reads the
 * values back through a second host. The account test seeds the license SharedPreferences before
 * opening Settings. Intents the screens start are read from the Robolectric shadow activity, which
 * records them without launching anything.
 */
package com.ixvotec.autocontact

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.ixvotec.autocontact.license.License
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtherTabsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun end() = closeHosts()

    @Test
    fun templateAddedEditedAndDeletedShowsInListAndPicker() {
        AppHost()
        rule.onNodeWithText("Templates").performClick()
        rule.onNodeWithText("Add template").performClick()
        // EMAIL type makes the template appear in the Email picker but not in the SMS one, as
        // checked further down.
        rule.onNodeWithText("EMAIL").performClick()
        rule.onNodeWithText("Title").performTextReplacement("Welcome")
        rule.onNodeWithText("Subject").performTextReplacement("Hi")
        rule.onNodeWithText("Body").performTextReplacement("Glad you came")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // List rows show the type and the body joined by a middle dot.
        rule.waitForText("EMAIL · Glad you came")

        rule.onNodeWithText("Edit").performClick()
        // Matches only the editable field holding the title, skipping any other node that shows
        // the same text.
        rule.onNode(hasSetTextAction() and hasText("Welcome")).performTextReplacement("Welcome back")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.waitForText("Welcome back")
        // A single Edit button means the save replaced the row instead of adding a second
        // template.
        assertEquals(1, rule.onAllNodesWithText("Edit").fetchSemanticsNodes().size)

        rule.onNodeWithText("Email").performClick()
        rule.onNodeWithText("Choose email template").performClick()
        rule.onNodeWithText("Welcome back").assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Phones").performClick()
        rule.onNodeWithText("Choose SMS template").performClick()
        // The SMS picker shows its empty text because the only template is EMAIL type.
        rule.onNodeWithText("No SMS templates yet. Add one in Templates.").assertExists()
        rule.onNodeWithText("Close").performClick()

        rule.onNodeWithText("Templates").performClick()
        rule.onNodeWithText("Delete").performClick()
        // Deletion shows up after the click returns, so the test polls until no node with the
        // title is left.
        rule.waitFor { rule.onAllNodesWithText("Welcome back").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun savedSettingsComeBackIntoANewScreen() {
        AppHost()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("SMTP server").performTextReplacement("smtp.mail.test")
        rule.onNodeWithText("Port").performTextReplacement("2525")
        rule.onNodeWithText("From").performTextReplacement("me@mail.test")
        rule.onNodeWithText("Send delay (ms)").performScrollTo().performTextReplacement("1500")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.waitForText("Saved settings")

        // The new host clears the database tables but builds a fresh Prefs, so the saved settings
        // must come back from storage. The first host's screen stays in the tree, so index 1 picks
        // the new Settings tab.
        val again = AppHost()
        rule.onAllNodesWithText("Settings")[1].performClick()
        rule.waitForText("smtp.mail.test")
        // Reads the stored config directly, checking storage and not only what the form shows.
        val cfg = kotlinx.coroutines.runBlocking { again.vm.readSmtpConfig() }
        assertEquals(listOf("smtp.mail.test", 2525, "me@mail.test"), listOf(cfg.server, cfg.port, cfg.from))
        rule.onAllNodesWithText("2525")[0].assertExists()
        rule.onAllNodesWithText("1500")[0].assertExists()
    }

    @Test
    fun accountCardSignOutStartsTheActivityAnew() {
        val host = AppHost()
        // commit writes synchronously, so the token and email are stored before Settings composes
        // the account card.
        host.activity.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putString("token", "t").putString("email", "me@mail.test").commit()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Signed in as me@mail.test").performScrollTo()
        rule.onNodeWithText("Refresh").performScrollTo().performClick()
        // Refresh fails with the reach message because no server answers in the test.
        rule.waitForText("Can't reach vendor.example. Try again later.")
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        assertFalse(License.isSignedIn(host.activity))
        // Sign out ends this activity after the click returns, so the test waits for isDestroyed.
        rule.waitFor { host.activity.isDestroyed }
    }

    @Test
    fun contactShowsTheSupportLineAndOpensTheGuide() {
        val host = AppHost()
        rule.onNodeWithText("Contact").performClick()
        rule.onNodeWithText("Phone: 555-555-0100").assertExists()
        rule.onNodeWithText("Email: support@vendor.example").assertExists()
        rule.onNodeWithText("Open the guide").performClick()
        // The shadow records the guide intent instead of opening a browser.
        val opened = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://guide.example/auto-texts/guide", opened.dataString)
    }
}
