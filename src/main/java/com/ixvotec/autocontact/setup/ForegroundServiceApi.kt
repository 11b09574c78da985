/*
 * Thin wrappers that build a NotificationChannel and start or stop SmsBatchService in the
 * foreground, passing their arguments straight to the platform calls; noOp does nothing.
 */
package com.ixvotec.autocontact.setup

import android.app.Notification
import android.app.NotificationChannel
import com.ixvotec.autocontact.sms.SmsBatchService

internal object ForegroundServiceApi {
    fun createNotificationChannel(id: String, name: CharSequence, importance: Int) : NotificationChannel { return NotificationChannel(id, name, importance) }
    fun noOp(){}
    fun stopServiceForeground(service: SmsBatchService, flags: Int) { service.stopForeground(flags) }
    fun startServiceForeground(service: SmsBatchService, id: Int, notification: Notification, type: Int) { service.startForeground(id, notification, type) }
}
