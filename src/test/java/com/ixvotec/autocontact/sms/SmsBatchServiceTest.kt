/*
 * Tests the SMS batch service and the batch scheduler under Robolectric, reading results from the
 * shadow SMS manager, alarm manager and application. The service tests call the public start
 * helper, feed the queued start intent into a built service, then advance the main looper to
 * release the timed sends. The scheduling test takes the alarm's saved intent, hands it to the
 * receiver, and then reads the stored payload.
 */
package com.ixvotec.autocontact.sms

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Looper
import android.telephony.SmsManager
import androidx.test.core.app.ApplicationProvider
import com.android.internal.telephony.ISms
import com.ixvotec.autocontact.receiver.ScheduledSmsReceiver
import com.ixvotec.autocontact.util.SmsScheduler
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class SmsBatchServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each read takes a fresh shadow of the current SMS manager.
     */
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))
    /**
     * With start index 1 only the second and third numbers are sent.
     */
    private val numbers = listOf("5550100001", "5550100002", "5550100003")

    init {
        // The platform SMS manager asks the telephony service for its subscription first.
        val sms = object : ISms.Default() {
            // Attaching the interface to the binder under the ISms descriptor lets a lookup by
            // that descriptor return this object itself.
            private val binder = Binder().also { it.attachInterface(this, "com.android.internal.telephony.ISms") }
            override fun asBinder() = binder
        }
        ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
    }

    /**
     * Under Robolectric, start only queues an intent, so the service is built from that queued
     * intent and driven through create and one start command.
     */
    private fun startService(): ServiceController<SmsBatchService> {
        SmsBatchService.start(app, numbers, "Hello", 1, stepDelayMs = 1000)
        val intent = shadowOf(app as android.app.Application).nextStartedService
        return Robolectric.buildService(SmsBatchService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Null when nothing has been sent since the last clear.
     */
    private fun lastTo() = sms.lastSentTextMessageParams?.destinationAddress

    @Test
    fun sendsTheBodyToEachNumberFromTheStartIndexInOrder() {
        val service = startService()
        // Runs the first send, which needs no wait.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("5550100002", lastTo())
        assertEquals("Hello", sms.lastSentTextMessageParams.text)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        // One step delay later the next, and last, number is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals("5550100003", lastTo())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun stopEndsTheBatchEarly() {
        val service = startService()
        shadowOf(Looper.getMainLooper()).idle()
        // Clearing means the null check below sees only sends made after the stop.
        sms.clearLastSentTextMessageParams()
        SmsBatchService.stop(app)
        assertEquals(SmsBatchService::class.java.name, shadowOf(app as android.app.Application).nextStoppedService.component?.className)
        // The stop request alone does not run the service's teardown, so the test destroys it by
        // hand.
        service.destroy()
        // 5000 ms is five step delays, so any send still pending would have run by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertNull(lastTo())
    }

    @Test
    fun scheduledBatchStoresItsPayloadAndTheReceiverKeepsTheLicenceGate() {
        val before = System.currentTimeMillis()
        SmsScheduler.scheduleBatch(app, 3, numbers, "Later\nBye", 2)
        val alarm = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // 3 minutes is 3 × 60_000 = 180_000 ms, checked against the clock read before and after
        // the call.
        assertTrue(alarm.triggerAtTime in before + 180_000..System.currentTimeMillis() + 180_000)
        val fired = shadowOf(alarm.operation).savedIntent
        assertEquals(ScheduledSmsReceiver.ACTION_SEND_BATCH, fired.action)

        // Without a cached licence the alarm sends nothing and the payload stays.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.SEND_SMS)
        ScheduledSmsReceiver().onReceive(app, fired)
        assertNull(shadowOf(app).nextStartedService)

        // Behind the gate: the stored payload is what the batch service gets.
        val payload = SmsScheduler.loadAndRemovePayload(app, fired.getStringExtra(ScheduledSmsReceiver.EXTRA_BATCH_ID)!!)!!
        assertEquals(SmsScheduler.Payload(2, "Later\nBye", numbers), payload)
        // Loading also removes the payload, so a second load with the same batch id finds nothing.
        assertNull(SmsScheduler.loadAndRemovePayload(app, fired.getStringExtra(ScheduledSmsReceiver.EXTRA_BATCH_ID)!!))
    }
}
