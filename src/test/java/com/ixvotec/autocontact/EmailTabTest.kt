/*
 * Drives the Email tab of App(vm) under Robolectric. Each test imports a three-line address file
 * into a fresh AppHost. The send tests also point the SMTP settings at a GreenMail server on a
 * free local port. load() builds the host with one email template, opens the tab and answers the
 * picker. withMailServer then saves the settings, runs Verify and hands the server to the test
 * body, stopping the server in finally even when an assertion fails. closeHosts after each test
 * ends the activity.
 */
package com.ixvotec.autocontact

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.ixvotec.autocontact.db.MessageTemplate
import com.ixvotec.autocontact.db.TemplateType
import com.ixvotec.autocontact.prefs.Prefs
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmailTabTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun end() = closeHosts()
    private lateinit var host: AppHost

    private fun load() {
        // The only stored template, which is EMAIL type. Its subject and body are what the send
        // test expects in every received mail.
        host = AppHost(MessageTemplate(type = TemplateType.EMAIL, title = "Offer", subject = "Our offer", body = "Ten percent off"))
        rule.onNodeWithText("Email").performClick()
        rule.onNodeWithText("Import addresses").performClick()
        // Two lines are well-formed addresses. The third has no dot in its domain and is the one
        // the Verify test expects in Bad.
        host.pickFile("emails.txt", "ann@mail.test\nbob@mail.test\nbroken@address\n")
        rule.waitForText("Loaded 3 emails")
    }

    @Test
    fun verifyWithoutMxPutsBadSyntaxInTheBadList() {
        load()
        rule.onNodeWithText("Verify").performClick()
        // Verify finishes after the click returns, so the test waits for the Bad count before
        // opening that list.
        rule.waitForText("Bad (1)")
        rule.onNodeWithText("Bad (1)").performClick()
        rule.onNodeWithText("broken@address").assertExists()
        rule.onNodeWithText("ann@mail.test").assertDoesNotExist()
        rule.onNodeWithText("Good (2)").assertExists()
    }

    @Test
    fun sendingBeforeVerifyAsksForVerify() {
        load()
        rule.onNodeWithText("Start sending").performClick()
        rule.waitForText("No valid emails to send. Run Verify first.")
    }

    /** Runs send with a local SMTP server in the settings and the two good addresses verified. */
    private fun withMailServer(delayMs: Int, send: (GreenMail) -> Unit) {
        // Port 0 with dynamicPort lets GreenMail take any free port, which is read back below
        // through mail.smtp.port.
        val mail = GreenMail(ServerSetup(0, "127.0.0.1", "smtp").dynamicPort()).also { it.start() }
        try {
            load()
            runBlocking {
                // The user and password are left blank so the plain local server is reached
                // without login. TLS is false, and delayMs becomes the send delay.
                host.vm.saveSmtp("127.0.0.1", mail.smtp.port, "", "", "me@mail.test", "", false, delayMs, "", "")
            }
            rule.onNodeWithText("Verify").performClick()
            rule.waitForText("Good (2)")
            send(mail)
        } finally {
            mail.stop()
        }
    }

    @Test
    fun sendingMailsEachGoodAddressWithTheTemplate() = withMailServer(0) { mail ->
        rule.onNodeWithText("Choose email template").performClick()
        rule.waitForText("Offer")
        rule.onNodeWithText("Offer").performClick()
        rule.onNodeWithText("Start sending").performClick()
        rule.waitFor { mail.receivedMessages.size == 2 }
        // Keys each message by its single recipient so the check ignores arrival order. The body
        // is trimmed because the raw body may end in a line break.
        val got = mail.receivedMessages.associate { it.allRecipients.single().toString() to (it.subject to GreenMailUtil.getBody(it).trim()) }
        assertEquals(mapOf("ann@mail.test" to ("Our offer" to "Ten percent off"), "bob@mail.test" to ("Our offer" to "Ten percent off")), got)
        rule.waitForText("Batch sending complete")
        rule.onNodeWithText("Good (2)").performClick()
        assertEquals(2, rule.onAllNodesWithText("DONE · sent").fetchSemanticsNodes().size)
    }

    @Test
    fun stopAndRestartWithinTheDelaySendEachMailOnce() = withMailServer(60_000) { mail ->
        rule.onNodeWithText("Start sending").performClick()
        // Waits until the index has moved past the first address, so Stop lands inside the 60 000
        // ms delay before the second mail.
        rule.waitFor { host.vm.currentEmailIndex.value == 1 }
        rule.onNodeWithText("Stop").performClick()
        rule.onNodeWithText("Start sending").performClick()
        rule.waitFor { host.vm.emailAuto.value }
        // Each poll advances the looper clock by a minute, so the delay elapses without real
        // waiting, until auto sending turns itself off.
        rule.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); !host.vm.emailAuto.value }
        // A third mail within a second would mean the restart resent an address. The next line
        // checks that each address got exactly one mail, in queue order.
        assertFalse(mail.waitForIncomingEmail(1000, 3))
        assertEquals(listOf("ann@mail.test", "bob@mail.test"), mail.receivedMessages.map { it.allRecipients.single().toString() })
    }
}
