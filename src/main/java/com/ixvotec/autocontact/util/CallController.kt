/*
 * Watches the phone's call state and turns it into Started and Ended events on a shared flow, and
 * also places calls directly. startWatching registers the single listener with the telephony
 * service, and stopWatching unregisters that same instance, so the two should be called as a pair.
 * Nothing is replayed, so collectors must subscribe before a call begins. The permission checks
 * let callers confirm phone-state and call rights before startWatching or call.
 */
package com.ixvotec.autocontact.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class CallController(private val activity: Activity) {

    /**
     * Up to 8 unconsumed events are buffered, and the oldest is dropped beyond that, so tryEmit in
     * the listener never fails or suspends.
     */
    private val _events = MutableSharedFlow<CallEvent>(
        replay = 0,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val events: SharedFlow<CallEvent> = _events

    /**
     * Set only by an off-hook state, so an idle report with no active call, such as the state
     * delivered on registration, emits no Ended.
     */
    private var wasOffhook = false

    private val listener = object : PhoneStateListener() {
        @Deprecated("Deprecated in Java")
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    wasOffhook = true
                    _events.tryEmit(CallEvent.Started)
                }
                TelephonyManager.CALL_STATE_IDLE -> {
                    if (wasOffhook) {
                        wasOffhook = false
                        _events.tryEmit(CallEvent.Ended)
                    }
                }
            }
        }
    }

    fun startWatching() {
        val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    fun stopWatching() {
        val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        tm.listen(listener, PhoneStateListener.LISTEN_NONE)
    }

    fun call(phone: String) {
        // ACTION_CALL dials at once without a confirmation screen, and it requires the CALL_PHONE
        // permission that hasCallPermission checks.
        val intent = Intent(Intent.ACTION_CALL).apply {
            data = Uri.parse("tel:$phone")
        }
        activity.startActivity(intent)
    }

    fun hasCallPermission(): Boolean =
        ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED

    fun hasPhoneStatePermission(): Boolean =
        ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
}
