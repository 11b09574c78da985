/*
 * Shows the setup checklist in place of the app until the required permissions are granted or the
 * user chose to go on without them. Each line tells whether its permission or setting is in place
 * and offers the request or the system screen that sets it. The checks are read again whenever the
 * app comes back to the foreground and after every permission answer, so a permission granted in
 * the system settings counts at once.
 */
package com.ixvotec.autocontact.setup

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

@Composable
fun SetupGate(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // Bumped on resume and after each answer, so the checks below are read again.
    var checks by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) checks++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val through = remember(checks) { Setup.requiredOk(ctx) || Setup.dismissed(ctx) }
    if (through) content() else SetupChecklist(ctx, checks) { checks++ }
}

@Composable
private fun SetupChecklist(ctx: Context, checks: Int, onChanged: () -> Unit) {
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        // A refused SMS request that the system will no longer show is marked blocked, and the
        // SMS line then opens the app's settings instead.
        if (result[Manifest.permission.SEND_SMS] == false && ctx is Activity &&
            !ActivityCompat.shouldShowRequestPermissionRationale(ctx, Manifest.permission.SEND_SMS)
        ) Setup.setSmsBlocked(ctx, true)
        onChanged()
    }
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Set up the app", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("Calls and texts need these permissions. The settings below keep scheduled texts on time.")
            // Keyed on the check count, so every line reads its state again after a change.
            key(checks) {
                SetupLine("Phone and contacts", Setup.phoneContactsOk(ctx), "Allow phone and contacts") {
                    request.launch(Setup.corePerms.toTypedArray())
                }
                SetupLine("SMS", Setup.smsOk(ctx), if (Setup.smsBlocked(ctx)) "Open app settings" else "Allow SMS") {
                    if (Setup.smsBlocked(ctx)) Setup.openAppInfo(ctx)
                    else { Setup.setSmsAsked(ctx); request.launch(arrayOf(Manifest.permission.SEND_SMS)) }
                }
                SetupLine("Notifications", Setup.notificationsOk(ctx), "Allow notifications") {
                    request.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                }
                SetupLine("Exact alarms", Setup.alarmsOk(ctx), "Allow exact alarms") { Setup.openAlarmSettings(ctx) }
                SetupLine("Battery optimisation", Setup.batteryOk(ctx), "Turn off battery optimisation") {
                    Setup.requestBattery(ctx)
                }
            }
            Spacer(Modifier.height(8.dp))
            Row { SetupAssistantNeedHelp(this) }
            TextButton(onClick = { Setup.openGuide(ctx) }) { SetupAssistantShowPictures(this) }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { Setup.setDismissed(ctx, true); onChanged() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Continue to the app") }
        }
    }
}

@Composable
private fun SetupLine(title: String, ok: Boolean, action: String, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(if (ok) "Done" else "Missing", color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
        }
        if (!ok) OutlinedButton(onClick = onClick) { Text(action) }
    }
}
