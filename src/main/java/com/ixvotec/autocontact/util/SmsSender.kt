/*
 * Hands a text message to the platform SmsManager after cleaning the recipient number. It splits
 * long text into multipart messages and reports any failure as false instead of throwing.
 */
package com.ixvotec.autocontact.util

import android.content.Context
import android.os.Build
import android.telephony.SmsManager
import android.util.Log

object SmsSender {
    fun enqueueSms(context: Context, to: String, message: String): Boolean {
        if (to.isBlank() || message.isBlank()) return false
        // Keeps digits and '+', so "+1 (555) 010-0000" becomes "+15550100000".
        val cleaned = to.filter { it.isDigit() || it == '+' }
        if (cleaned.isBlank()) return false
        return try {
            val sm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(SmsManager::class.java)
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }
            if (sm == null) {
                Log.e("SmsSender", "SmsManager is null")
                return false
            }
            Log.d("SmsSender", "Attempting to send SMS to: $cleaned")
            // 긴 메시지는 여러 부분으로 나누어 전송
            val parts = sm.divideMessage(message)
            if (parts.size > 1) {
                sm.sendMultipartTextMessage(cleaned, null, parts, null, null)
            } else {
                sm.sendTextMessage(cleaned, null, message, null, null)
            }
            // true only means SmsManager accepted the request, because no sent or delivery intents
            // are passed.
            true
        } catch (e: Exception) {
            Log.e("SmsSender", "Failed to send SMS to $cleaned", e)
            false
        }
    }

    /**
     * This makes no suspending call, so it runs synchronously in the caller's context.
     */
    suspend fun sendSms(context: Context, to: String, message: String): Boolean {
        return enqueueSms(context, to, message)
    }
}
