/*
 * Drives the Phones tab of App(vm). Each test imports a file of three numbers and one blank line,
 * then checks one path: the queue, the SMS batch service, the alarm schedule, the call permission,
 * the end-of-call disposition or auto dial. Call states come from the shadow TelephonyManager and
 * permissions from the shadow application. Time moves only when the main looper is idled, so
 * countdowns run in simulated seconds. Started services and activities are read back from the
 * shadows instead of being launched.
 */
package com.ixvotec.autocontact

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.ixvotec.autocontact.db.MessageTemplate
import com.ixvotec.autocontact.db.TemplateType
import com.ixvotec.autocontact.sms.SmsBatchService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhonesTabTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun end() = closeHosts()
    private lateinit var host: AppHost
    /**
     * Imported numbers keep only their digits. "+1 (555) 010-0001" becomes 15550100001 and
     * "555-010-0003" becomes 5550100003, and the blank line is dropped.
     */
    private val numbers = listOf("15550100001", "5550100002", "5550100003")

    private fun load(vararg templates: MessageTemplate): MainVm {
        host = AppHost(*templates)
        rule.onNodeWithText("Import numbers").performClick()
        host.pickFile("numbers.txt", "+1 (555) 010-0001\n5550100002\n\n555-010-0003\n")
        rule.waitForText("Loaded 3 numbers")
        return host.vm
    }

    private fun chooseTemplate() {
        rule.onNodeWithText("Choose SMS template").performClick()
        rule.waitForText("Promo")
        rule.onNodeWithText("Promo").performClick()
    }

    /** The phone goes off hook, then idle: the call ends and the disposition dialog opens. */
    private fun endCall() {
        val tm = shadowOf(host.activity.getSystemService(TelephonyManager::class.java))
        // The two states in this order stand for a call that was under way and then ended.
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE)
        rule.waitForText("How did the call go?")
    }

    private fun startAutoDial() {
        load()
        // Granted before Dial so that auto dial can place its first call at once instead of
        // showing the permission prompt.
        shadowOf(host.activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        rule.onNodeWithText("Dial").performClick()
        rule.onNodeWithText("Auto dial").performClick()
    }

    /** The first call ends as answered; the countdown to the next call starts. */
    private fun answerAndCountDown() {
        endCall()
        rule.onNodeWithText("Answered").performClick()
        // After Answered, the countdown to the next call starts at 5.
        rule.waitForText("Next call in 5")
    }

    @Test
    fun importFillsTheQueueFromThePickedFile() {
        val vm = load()
        assertEquals(numbers, vm.phones.value.map { it.value })
        // The ▶ mark sits on the current row, which is the first number after import.
        rule.onNodeWithText("▶ 15550100001").assertExists()
    }

    @Test
    fun startHandsTheNumbersToTheBatchService() {
        load(MessageTemplate(type = TemplateType.SMS, title = "Promo", body = "Hi there"))
        chooseTemplate()
        rule.onNodeWithText("Start batch").performClick()
        val started = shadowOf(host.activity.application).nextStartedService
        assertEquals(SmsBatchService::class.java.name, started.component?.className)
        // The service gets the numbers as a string list and the template body, not its title.
        assertEquals(numbers, started.getStringArrayListExtra("numbers"))
        assertEquals("Hi there", started.getStringExtra("body"))
    }

    @Test
    fun scheduleSetsAnAlarmForTheBatch() {
        load(MessageTemplate(type = TemplateType.SMS, title = "Promo", body = "Hi there"))
        chooseTemplate()
        // Replaces the minutes field, which shows 10, with 5. The confirmation below reads "in 5
        // min".
        rule.onNodeWithText("10").performTextReplacement("5")
        val before = System.currentTimeMillis()
        rule.onNodeWithText("Schedule").performClick()
        val alarm = shadowOf(host.activity.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The click ran between the two clock reads, so the trigger must fall within 5 × 60 000 ms
        // after some moment in that span.
        assertTrue(alarm.triggerAtTime in before + 5 * 60_000..System.currentTimeMillis() + 5 * 60_000)
        rule.onNodeWithText("Batch scheduled in 5 min").assertExists()
    }

    @Test
    fun callCurrentNeedsCallPermissionThenDials() {
        load()
        rule.onNodeWithText("Dial").performClick()
        rule.onNodeWithText("Call current").performClick()
        // Without CALL_PHONE the first tap shows the permission prompt text.
        rule.waitForText("Grant CALL_PHONE")
        shadowOf(host.activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        rule.onNodeWithText("Call current").performClick()
        val call = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The tel: URI uses the stored digits, so the +1 prefix shows as a leading 1.
        assertEquals("tel:15550100001", call.dataString)
    }

    @Test
    fun endedCallAsksForDispositionAndMovesOn() {
        val vm = load()
        rule.onNodeWithText("Dial").performClick()
        endCall()
        rule.onNodeWithText("No answer").performClick()
        rule.waitForText("DONE · No answer")
        // No answer marks the first row done and moves currentIndex from 0 to 1.
        assertEquals(1, vm.currentIndex.value)
        rule.onNodeWithText("▶ 5550100002").assertExists()
    }

    @Test
    fun autoDialCountsDownAfterEachDispositionThenCallsTheNext() {
        startAutoDial()
        assertEquals("tel:15550100001", shadowOf(host.activity).nextStartedActivity.dataString)
        answerAndCountDown()
        // Five one-second idles run the countdown from 5 down, after which the next number is
        // dialled.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals("tel:5550100002", shadowOf(host.activity).nextStartedActivity.dataString)
        rule.onNodeWithText("Stop auto dial").performClick()
        rule.onNodeWithText("Auto dial").assertExists()
    }

    @Test
    fun stopAndRestartDuringTheCountdownPlaceOneCall() {
        startAutoDial()
        // Drops the first call's intent so that nextStartedActivity below sees only calls placed
        // after it.
        shadowOf(host.activity).clearNextStartedActivities()
        answerAndCountDown()
        rule.onNodeWithText("Stop auto dial").performClick()
        rule.onNodeWithText("Auto dial").performClick()
        // Restarting auto dial calls the next number at once.
        assertEquals("tel:5550100002", shadowOf(host.activity).nextStartedActivity.dataString)
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        // No further call within the next 5 simulated seconds, and no countdown on screen: the
        // countdown from before Stop did not outlive the restart.
        assertNull(shadowOf(host.activity).nextStartedActivity)
        rule.onNodeWithText("Next call in", substring = true).assertDoesNotExist()
    }
}
