/*
 * Launches MainActivity with either no sign-in or a seeded token in the license SharedPreferences.
 * It then drives the sign-in form and paywall with no server reachable, so every network attempt
 * ends in the connection message. The empty compose rule finds the content of whichever activity
 * ActivityScenario starts. closeHosts after each test idles the main looper.
 */
package com.ixvotec.autocontact.license

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixvotec.autocontact.MainActivity
import com.ixvotec.autocontact.waitFor
import com.ixvotec.autocontact.waitForText
import org.junit.Assert.assertFalse
import com.ixvotec.autocontact.closeHosts
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun end() = closeHosts()
    private val noConnection = "Can't reach vendor.example. Check your internet connection."

    private fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    @Test
    fun createAccountNeedsAnAddressAndEightCharacters() {
        start()
        rule.onNodeWithText("Email").performTextInput("ab")
        rule.onNodeWithText("Password (min 8 characters)").performTextInput("1234567")
        // "ab" has no @ and the password has 7 characters, so the button stays disabled.
        rule.onNodeWithText("Create account").assertIsNotEnabled()
        rule.onNodeWithText("ab").performTextInput("@c")
        // "ab@c" is accepted as an address, but 7 characters are still one short.
        rule.onNodeWithText("Create account").assertIsNotEnabled()
        rule.onNodeWithText("Password (min 8 characters)").performTextInput("8")
        // Adding "8" brings the password to 8 characters, and the button turns on.
        rule.onNodeWithText("Create account").assertIsEnabled()
    }

    @Test
    fun signInWithoutServerStaysOnFormWithConnectionMessage() {
        start()
        rule.onNodeWithText("Already have an account? Sign in").performClick()
        rule.onNodeWithText("Email").performTextInput("me@x.test")
        rule.onNodeWithText("Password (min 8 characters)").performTextInput("secret123")
        rule.onNodeWithText("Sign in").performClick()
        rule.waitForText(noConnection)
        // Sign in is enabled again after the failure, so the user can retry from the same form.
        rule.onNodeWithText("Sign in").assertIsEnabled()
    }

    @Test
    fun signedInWithoutLicenceLandsOnPaywallThenSignsOut() {
        // commit rather than apply, so the token is stored before the activity starts and reads
        // it.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("license", Context.MODE_PRIVATE)
            .edit().putString("token", "t").putString("email", "me@x.test").commit()
        start()
        rule.waitForText("Start your free trial")
        rule.onNodeWithText(noConnection).assertExists()
        rule.onNodeWithText("Buy now · yearly").performScrollTo().performClick()
        // The purchase attempt fails without a server, and the button is disabled while it runs.
        // The assertion throws until then, so runCatching turns it into a poll.
        rule.waitFor { runCatching { rule.onNodeWithText("Buy now · yearly").assertIsEnabled() }.isSuccess }
        rule.onNodeWithText("Sign out (me@x.test)").performScrollTo().performClick()
        // After sign out the gate falls back to the account form, and the stored sign-in is gone.
        rule.onNodeWithText("Create your account to start your 7-day free trial.").assertExists()
        assertFalse(License.isSignedIn(ApplicationProvider.getApplicationContext()))
    }
}
