/*
 * Schedules an SMS batch for later delivery by storing its data in private shared preferences
 * under a random batch id. It then sets a wake-up alarm that broadcasts that id to
 * ScheduledSmsReceiver. loadAndRemovePayload is the read side: it parses the stored text back into
 * a Payload and deletes the entry.
 */
package com.ixvotec.autocontact.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import com.ixvotec.autocontact.receiver.ScheduledSmsReceiver
import java.util.UUID

object SmsScheduler {
    private const val PREFS = "autocontactpro_sms_scheduler"
    private const val KEY_PREFIX = "batch_"

    fun scheduleBatch(
        context: Context,
        delayMinutes: Int,
        contacts: List<String>,
        message: String,
        startIndex: Int,
    ) {
        // Zero or negative delays become one minute, giving a trigger of now plus 60 000 ms.
        val clamped = delayMinutes.coerceAtLeast(1)
        // The random id keys the stored payload, and its hashCode serves as the PendingIntent
        // request code. Each batch therefore gets its own alarm instead of replacing another under
        // FLAG_UPDATE_CURRENT.
        val batchId = UUID.randomUUID().toString()

        val payload = buildString {
            appendLine(startIndex)
            appendLine(Uri.encode(message)) // encoded, so its line breaks stay on this one line
            for (c in contacts) appendLine(c)
        }
        // apply writes asynchronously, and the entry is stored before any alarm exists.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PREFIX + batchId, payload)
            .apply()

        // If no AlarmManager is available, the method returns and the stored payload is left with
        // no alarm to consume it.
        val alarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java) ?: return
        val intent = Intent(context, ScheduledSmsReceiver::class.java)
            .setAction(ScheduledSmsReceiver.ACTION_SEND_BATCH)
            .putExtra(ScheduledSmsReceiver.EXTRA_BATCH_ID, batchId)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            batchId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The Long literal keeps the multiplication in Long arithmetic.
        val triggerAtMillis = System.currentTimeMillis() + clamped * 60_000L

        // Android 12+ 버전에서는 정확한 알람 권한이 없으면 SecurityException 발생 가능
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Without exact-alarm permission, only the inexact alarm is used, and it may fire
            // later than the trigger time.
            if (!alarmManager.canScheduleExactAlarms()) {
                try {
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent,
                    )
                } catch (e: SecurityException) {
                    // 권한이 없는 경우 일반 배치 예약으로 시도
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent,
                    )
                }
            } else {
                try {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent,
                    )
                } catch (e: SecurityException) {
                    // 권한 오류 발생 시 일반 배치 예약으로 시도
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent,
                    )
                }
            }
        } else {
            // Android 12 미만 버전은 정확한 알람 예약을 먼저 시도
            try {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent,
                )
            } catch (e: SecurityException) {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent,
                )
            }
        }
    }

    /**
     * Reading is one-shot: the entry is removed, so a second call for the same id returns null.
     */
    internal fun loadAndRemovePayload(context: Context, batchId: String): Payload? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_PREFIX + batchId, null) ?: return null
        prefs.edit().remove(KEY_PREFIX + batchId).apply()
        val lines = raw.split("\n")
        // An empty contact list still passes: "0\nmsg\n" splits into ["0", "msg", ""], which is
        // three items, giving an empty phones list.
        if (lines.size < 3) return null
        // A non-numeric start index falls back to 0.
        val startIndex = lines[0].toIntOrNull() ?: 0
        val message = Uri.decode(lines[1])
        // Blank lines are dropped, including the empty item left by the trailing newline.
        val phones = lines.drop(2).filter { it.isNotBlank() }
        return Payload(startIndex = startIndex, message = message, phones = phones)
    }

    /**
     * Holds one parsed batch as returned by loadAndRemovePayload.
     */
    data class Payload(
        val startIndex: Int,
        val message: String,
        val phones: List<String>,
    )
}
