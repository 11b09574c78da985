/*
 * Sends one SMS batch as a foreground service: the body goes to each number from startIndex on,
 * through SmsSender, waiting stepDelayMs between messages. The service stops itself when the list
 * is done, and stop ends it early. A new start replaces the batch that is running.
 */
package com.ixvotec.autocontact.sms

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.ixvotec.autocontact.setup.ForegroundServiceApi
import com.ixvotec.autocontact.util.SmsSender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SmsBatchService : Service() {
    /**
     * The extra keys are shared by start and onStartCommand, so both sides must use the same
     * names.
     */
    companion object {
        private const val CHANNEL_ID = "sms_batch"
        private const val NOTIFICATION_ID = 1001
        private const val EXTRA_NUMBERS = "numbers"
        private const val EXTRA_BODY = "body"
        private const val EXTRA_START_INDEX = "start_index"
        private const val EXTRA_STEP_DELAY_MS = "step_delay_ms"

        /**
         * startForegroundService obliges the service to call startForeground soon after it starts.
         * onStartCommand does this before it reads any extras.
         */
        fun start(ctx: Context, numbers: List<String>, body: String, startIndex: Int, stepDelayMs: Long = 1200L) {
            val intent = Intent(ctx, SmsBatchService::class.java)
                .putStringArrayListExtra(EXTRA_NUMBERS, ArrayList(numbers))
                .putExtra(EXTRA_BODY, body)
                .putExtra(EXTRA_START_INDEX, startIndex)
                .putExtra(EXTRA_STEP_DELAY_MS, stepDelayMs)
            ContextCompat.startForegroundService(ctx, intent)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, SmsBatchService::class.java))
        }
    }

    /**
     * The scope runs on the main thread. delay waits without blocking it, and each sendSms call
     * runs on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var batch: Job? = null

    /**
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it. The null checks below still fall back to an empty list, index 0 and 1200 ms.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            ForegroundServiceApi.createNotificationChannel(CHANNEL_ID, "SMS batch", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Sending SMS batch")
            .setOngoing(true)
            .build()
        ForegroundServiceApi.startServiceForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )

        val numbers = intent?.getStringArrayListExtra(EXTRA_NUMBERS).orEmpty()
        val body = intent?.getStringExtra(EXTRA_BODY).orEmpty()
        val startIndex = intent?.getIntExtra(EXTRA_START_INDEX, 0) ?: 0
        val stepDelayMs = intent?.getLongExtra(EXTRA_STEP_DELAY_MS, 1200L) ?: 1200L
        // A new start cancels the previous batch before launching the next one.
        batch?.cancel()
        batch = scope.launch {
            for (i in startIndex until numbers.size) {
                // The wait comes only between messages. With five numbers and startIndex 2,
                // numbers 2, 3 and 4 are sent with two waits, 2.4 s at the default 1200 ms. An
                // empty list or an index at or past the end sends nothing and stops at once.
                if (i > startIndex) delay(stepDelayMs)
                SmsSender.sendSms(this@SmsBatchService, numbers[i], body)
            }
            ForegroundServiceApi.stopServiceForeground(this@SmsBatchService, STOP_FOREGROUND_REMOVE)
            // stopSelf(startId) stops the service only if no later start has arrived since this
            // one.
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope on destroy stops any batch mid-list.
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
