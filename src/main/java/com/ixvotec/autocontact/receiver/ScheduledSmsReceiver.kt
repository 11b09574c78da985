/*
 * Reacts to the scheduled-send alarm by filtering the action, reading the batch id, gating on
 * license and SEND_SMS permission, then fetching the payload and starting the batch service; every
 * failed step returns silently.
 */
package com.ixvotec.autocontact.receiver

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.ixvotec.autocontact.license.License
import com.ixvotec.autocontact.sms.SmsBatchService
import com.ixvotec.autocontact.util.SmsScheduler

/**
 * Scheduled SMS send. Fires at the alarm, checks the cached license
 * ([License.isLicensedCached]) and the SEND_SMS permission, then starts
 * [SmsBatchService] with the stored payload for the alarm's batch id.
 */
class ScheduledSmsReceiver : BroadcastReceiver() {
    /**
     * These strings must equal those put on the alarm intent, or onReceive ignores the broadcast.
     */
    companion object {
        const val ACTION_SEND_BATCH = "com.ixvotec.autocontact.ACTION_SEND_BATCH"
        const val EXTRA_BATCH_ID = "batch_id"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action is dropped.
        if (intent == null || intent.action != ACTION_SEND_BATCH) return
        // Resolve the stored payload by the id this alarm carries. Nothing
        // stored for that id → nothing to send.
        val batchId = intent.getStringExtra(EXTRA_BATCH_ID) ?: return

        // Both gates run before the payload lookup, so a rejected alarm never touches the stored
        // payload.
        if (!License.isLicensedCached(context)) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        val payload = SmsScheduler.loadAndRemovePayload(context, batchId) ?: return
        // Hand off to the batch service — it owns the sending from here.
        SmsBatchService.start(
            context, payload.phones, payload.message, payload.startIndex,
        )
    }
}
