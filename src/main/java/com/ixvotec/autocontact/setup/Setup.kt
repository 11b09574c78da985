/*
 * Answers whether each permission or system setting the app needs is in place, keeps a few
 * onboarding flags in a private SharedPreferences file, and opens the matching system screens. The
 * check functions build on granted and on each other up to allOk; the openers all go through
 * start, which reports whether an activity could be launched.
 */
package com.ixvotec.autocontact.setup

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat

/** Onboarding checks, setup flags and settings openers. */
object Setup {

    /** Core runtime permissions: phone, contacts and, on 33+, notifications. */
    val corePerms: List<String> = buildList {
        // CALL_PHONE, READ_PHONE_STATE and READ_CONTACTS match phoneContactsOk; SEND_SMS is not in
        // this list and is checked separately by smsOk.
        add(Manifest.permission.CALL_PHONE)
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.READ_CONTACTS)
        // POST_NOTIFICATIONS only exists as a runtime permission from API 33, so older devices
        // never request it.
        if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun granted(ctx: Context, p: String) =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

    fun phoneContactsOk(ctx: Context) =
        granted(ctx, Manifest.permission.CALL_PHONE) &&
            granted(ctx, Manifest.permission.READ_PHONE_STATE) &&
            granted(ctx, Manifest.permission.READ_CONTACTS)

    fun notificationsOk(ctx: Context) =
        Build.VERSION.SDK_INT < 33 || granted(ctx, Manifest.permission.POST_NOTIFICATIONS)

    fun smsOk(ctx: Context) = granted(ctx, Manifest.permission.SEND_SMS)

    fun alarmsOk(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < 31) return true
        // A missing AlarmManager counts as allowed, so it never blocks allOk.
        return ctx.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() ?: true
    }

    fun batteryOk(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < 23) return true // no optimizations before 6.0
        val pm = ctx.getSystemService(PowerManager::class.java)
        // A missing PowerManager likewise counts as exempt.
        return pm?.isIgnoringBatteryOptimizations(ctx.packageName) ?: true
    }

    /** Core phone+contacts AND SMS — needed to place calls and send texts. */
    fun requiredOk(ctx: Context) = phoneContactsOk(ctx) && smsOk(ctx)

    /**
     * Optional settings only add to requiredOk; e.g. all permissions granted but battery
     * optimization still on gives false.
     */
    fun allOk(ctx: Context) =
        requiredOk(ctx) && notificationsOk(ctx) && alarmsOk(ctx) && batteryOk(ctx)

    // --- setup flags kept in SharedPreferences ---
    private fun sp(ctx: Context) = ctx.getSharedPreferences("setup", Context.MODE_PRIVATE)

    /**
     * All flags default to false until first written; apply saves asynchronously.
     */
    fun dismissed(ctx: Context) = sp(ctx).getBoolean("dismissed", false)
    fun setDismissed(ctx: Context, v: Boolean) { sp(ctx).edit().putBoolean("dismissed", v).apply() }

    /** Whether the SMS permission is marked as blocked. */
    fun smsBlocked(ctx: Context) = sp(ctx).getBoolean("sms_blocked", false)
    fun setSmsBlocked(ctx: Context, v: Boolean) { sp(ctx).edit().putBoolean("sms_blocked", v).apply() }
    /** Whether the SMS permission prompt was already shown. */
    fun smsAsked(ctx: Context) = sp(ctx).getBoolean("sms_asked", false)
    /**
     * Only ever sets true; nothing here clears sms_asked.
     */
    fun setSmsAsked(ctx: Context) { sp(ctx).edit().putBoolean("sms_asked", true).apply() }

    // --- openers ---
    fun openAppInfo(ctx: Context) = start(
        ctx,
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")),
    )

    /**
     * Below API 31 this does nothing, matching alarmsOk treating those versions as allowed.
     */
    fun openAlarmSettings(ctx: Context) {
        if (Build.VERSION.SDK_INT >= 31) start(
            ctx,
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${ctx.packageName}")),
        )
    }

    /** Asks to ignore battery optimizations for this app; falls back to the settings list. */
    fun requestBattery(ctx: Context) {
        if (Build.VERSION.SDK_INT < 23) return // no optimizations before 6.0
        // If the direct per-app request cannot be launched, start returns false and the general
        // optimization list opens instead.
        if (!start(
                ctx,
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${ctx.packageName}"),
                ),
            )
        ) start(ctx, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    fun openGuide(ctx: Context, anchor: String = ""): Boolean =
        start(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("https://guide.example/auto-texts/guide$anchor")))

    /**
     * NEW_TASK lets a non-activity context launch; any launch failure, such as no matching
     * activity, yields false instead of throwing.
     */
    private fun start(ctx: Context, i: Intent): Boolean = try {
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
    } catch (_: Exception) { false }
}
