/*
 * Decides whether the app content may be shown, based on the account and license state kept by
 * License, and otherwise shows a sign-in, wrong-phone or paywall screen. LicenseGate keeps one
 * gate state, and only checkLicense, through its local check, moves that state after a server
 * answer. Check runs on resume, every six hours while unlocked, and when a child screen calls back
 * after sign-in, retry or refresh. The child screens hold their own busy and error state and
 * report back only through callbacks. AccountCard lets a signed-in user refresh, change password,
 * open billing or sign out from inside the unlocked app.
 */
package com.ixvotec.autocontact.license

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * License gate with account sign-in / sign-up and a paywall.
 *
 * Flow:
 *  1. Not signed in -> Sign in / create account.
 *  2. Signed in -> the phone is activated (409 if a different phone already
 *     holds the subscription; 401 -> sign in again).
 *  3. Active -> the app unlocks. Otherwise -> paywall: pick a plan via
 *     checkout in the browser, then refresh access after paying.
 *
 * Re-checks on app resume and every 6 h; on network errors falls back to the
 * cached license.
 */
@Composable
fun LicenseGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The starting state is taken from stored data without waiting for the network, so a user with
    // a cached license sees the content at once. A signed-in user without a cached license waits
    // on a spinner until the first check finishes.
    val gateState = remember {
        mutableStateOf(
            when {
                !License.isSignedIn(context) -> GateState.SignIn
                License.isLicensedCached(context) -> GateState.Unlocked
                else -> GateState.Loading
            },
        )
    }
    var gate by gateState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    val lastStatusState = remember { mutableStateOf<License.Status?>(null) }
    val lastStatus by lastStatusState

    suspend fun check(force: Boolean) = checkLicense(context, gateState, lastStatusState, messageState, force)

    // Re-check whenever the app comes back to the foreground.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is removed and added again if the owner
    // changes. It is always removed when the gate leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && gate != GateState.SignIn) {
                // Adding an observer to a lifecycle that is already resumed replays ON_RESUME to
                // it, so this also starts the first check for the Loading and cached-Unlocked
                // start states. The SignIn state is skipped because check would only set SignIn
                // again.
                scope.launch { check(false) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Re-check every 6 hours while unlocked.
    LaunchedEffect(Unit) {
        // Runs for as long as LicenseGate stays in composition. 6 * 60 * 60 * 1000L is 21,600,000
        // ms. When the timer fires, a forced check runs only if the gate is Unlocked at that
        // moment, and every other state is left to resume or to user actions.
        while (true) {
            delay(6 * 60 * 60 * 1000L)
            if (gate == GateState.Unlocked) check(true)
        }
    }

    // Exactly one branch is composed at a time. Leaving Unlocked removes content() from
    // composition, so its state is discarded.
    when (gate) {
        GateState.Unlocked -> content()

        GateState.Loading -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator() }

        // The check is launched on LicenseGate's scope, not the sign-in screen's, so it keeps
        // running after the gate changes and SignInScreen leaves composition.
        GateState.SignIn -> SignInScreen(
            onSignedIn = { scope.launch { check(true) } },
        )

        // Signing out sets the gate directly instead of calling check, so no network call is made.
        GateState.OtherDevice -> OtherDeviceScreen(
            message = message,
            onRetry = { scope.launch { check(true) } },
            onSignOut = { License.signOut(context); gate = GateState.SignIn },
        )

        GateState.Paywall -> PaywallScreen(
            status = lastStatus,
            message = message,
            onRefresh = { scope.launch { check(true) } },
            onSignOut = { License.signOut(context); gate = GateState.SignIn },
        )
    }
}

// Activates this phone, then refreshes the license status, and maps the outcome onto the gate.
// A status that is not active becomes OtherDevice only when deviceMatch is false, and Paywall
// otherwise. The force flag is passed through to License.refresh unchanged, so the resume path
// requests a non-forced refresh while user actions and the periodic timer request a forced
// one.
internal suspend fun checkLicense(
    context: Context,
    gateState: MutableState<GateState>,
    lastStatusState: MutableState<License.Status?>,
    messageState: MutableState<String?>,
    force: Boolean,
) {
    var gate by gateState
    var lastStatus by lastStatusState
    var message by messageState
    if (!License.isSignedIn(context)) {
        gate = GateState.SignIn
        return
    }
    try {
        // Activation runs before refresh, so a 409 or 401 thrown here skips the refresh and
        // goes straight to the ApiError branch below.
        License.activateDevice(context)
        val status = License.refresh(context, force)
        lastStatus = status
        message = null
        // On success the old error message is cleared, so screens shown after this point fall
        // back to their default wording. lastStatus is updated only here, so after a failed
        // check the paywall still shows the last status that was received.
        gate = when {
            status.active -> GateState.Unlocked
            !status.deviceMatch -> GateState.OtherDevice
            else -> GateState.Paywall
        }
    } catch (e: License.ApiError) {
        message = e.message
        // Only 401 and 409 have their own screens. Any other API error code falls back to the
        // cache, the same way a network failure does, and keeps the server's message for
        // display.
        gate = when (e.code) {
            401 -> GateState.SignIn
            409 -> GateState.OtherDevice
            else -> if (License.isLicensedCached(context)) GateState.Unlocked else GateState.Paywall
        }
    } catch (e: Exception) {
        // Network error: fall back to the cached license.
        message = "Can't reach vendor.example. Check your internet connection."
        // Exceptions other than ApiError are treated as connectivity failures: a cached
        // license keeps the app unlocked, and without one the user lands on the paywall with
        // the connection message.
        gate = if (License.isLicensedCached(context)) GateState.Unlocked else GateState.Paywall
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets the view intent start from any Context, including one that is not an
 * Activity.
 */
internal fun open(ctx: Context, url: String) {
    ctx.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

// Sets busy so that all three plan buttons are disabled while the checkout URL is fetched,
// then opens that URL in a browser. Any failure is shown in err, and busy is cleared on both
// paths.
internal fun buyPlan(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errState: MutableState<String?>,
    context: Context,
    plan: String,
) {
    var busy by busyState
    var err by errState
    busy = true
    err = null
    scope.launch {
        try {
            // The plan string is passed to License.checkoutUrl exactly as given by the button
            // that was tapped. Payment is not detected here, and access changes only after
            // onRefresh or a later gate check.
            open(context, License.checkoutUrl(context, plan))
        } catch (e: License.ApiError) {
            err = e.message
        } catch (e: Exception) {
            err = "Can't reach vendor.example. Check your internet connection."
        }
        busy = false
    }
}

/**
 * Common layout for the full-screen gate pages: content is centred and scrolls vertically, so long
 * text and buttons stay reachable on small screens.
 */
@Composable
private fun Screen(content: @Composable ColumnScope.() -> Unit) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}

/**
 * Uses a single form for both registering and signing in. On success it only calls onSignedIn, and
 * leaves License to store the credentials.
 */
@Composable
private fun SignInScreen(onSignedIn: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts in registration mode. The email field is prefilled from any email License already
    // holds, or an empty string.
    var isRegister by remember { mutableStateOf(true) }
    var email by remember { mutableStateOf(License.email(context) ?: "") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    Screen {
        Text(
            "Auto Texts Schedule Msg Calls",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (isRegister) "Create your account to start your 7-day free trial."
            else "Sign in to your Vendor account.",
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password (min 8 characters)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        err?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(16.dp))
        // The button is enabled only when no request is running, the email contains "@" and the
        // password has at least 8 characters. For example, "a@b" with an 8-character password
        // enables it, and the same email with 7 characters does not.
        Button(
            onClick = {
                busy = true
                err = null
                scope.launch {
                    try {
                        if (isRegister) License.register(context, email, password)
                        else License.login(context, email, password)
                        // Called only when register or login returns without throwing. Any
                        // exception leaves the user on this screen with an error shown.
                        onSignedIn()
                    } catch (e: License.ApiError) {
                        err = e.message
                    } catch (e: Exception) {
                        err = "Can't reach vendor.example. Check your internet connection."
                    }
                    busy = false
                }
            },
            enabled = !busy && email.contains("@") && password.length >= 8,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                if (busy) "Please wait…"
                else if (isRegister) "Create account" else "Sign in",
            )
        }
        // Switching modes clears the last error but keeps the typed email and password.
        TextButton(onClick = { isRegister = !isRegister; err = null }) {
            Text(
                if (isRegister) "Already have an account? Sign in"
                else "New here? Create an account",
            )
        }
        // The reset link is offered only in sign-in mode.
        if (!isRegister) {
            TextButton(onClick = { open(context, "https://vendor.example/forgot-password") }) {
                Text("Forgot password?")
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(
            "One subscription works on one phone. Questions? " +
                "555-555-0100 · support@vendor.example",
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * message comes from the last ApiError, usually the 409 text. It is null when the status check
 * reported deviceMatch false, and in that case the built-in explanation is shown.
 */
@Composable
private fun OtherDeviceScreen(message: String?, onRetry: () -> Unit, onSignOut: () -> Unit) {
    val context = LocalContext.current
    Screen {
        Text(
            "Registered to another phone",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            message ?: "Your subscription is linked to a different phone. To use it here, " +
                "sign in on vendor.example and tap \"Move to a new phone\", then come back and tap Try again.",
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = { open(context, "https://vendor.example/account#device") },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Move to a new phone (opens vendor.example)") }
        OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth()) { Text("Try again") }
        TextButton(onClick = onSignOut) { Text("Sign out") }
    }
}

@Composable
private fun PaywallScreen(
    status: License.Status?,
    message: String?,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errState = remember { mutableStateOf<String?>(null) }
    val err by errState

    fun buy(plan: String) = buyPlan(scope, busyState, errState, context, plan)

    Screen {
        Text(
            "Start your free trial",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // A null status, or a status whose value is "none", shows the trial pitch. Any other value
        // is shown with underscores turned into spaces, so a value written x_y reads as "x y".
        Text(
            if (status != null && status.status != "none")
                "Your subscription is ${status.status.replace('_', ' ')}. " +
                    "Choose a plan to keep sending texts, calls and emails."
            else
                "7 days free, then weekly, monthly or yearly. Cancel anytime from your account.",
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = { buy("trial_weekly") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) { Text("Start free trial · 7 days, then weekly") }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = { buy("trial_monthly") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) { Text("Start free trial · 7 days, then monthly") }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = { buy("yearly") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) { Text("Buy now · yearly") }
        Spacer(Modifier.height(12.dp))
        Text(
            "Secure checkout by Stripe opens in your browser. " +
                "Come back to the app when you're done.",
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        (err ?: message)?.let {
            // Shown only when err or message is non-null. A local checkout error takes precedence
            // over the message passed down from the gate.
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(16.dp))
        OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) {
            Text("Refresh access (I already paid)")
        }
        TextButton(onClick = { open(context, "https://vendor.example/account") }) {
            Text("Manage billing on vendor.example")
        }
        TextButton(onClick = onSignOut) { Text("Sign out (${License.email(context) ?: ""})") }
    }
}

/** Account card: signed-in email, last check, refresh, sign out. */
@Composable
fun AccountCard(onSignedOut: () -> Unit) {
    // Unlike the gate screens, this card does not change the gate state. Sign-out is reported
    // through onSignedOut, and the caller must react to it.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    // Read directly on each recomposition, with no remembered state. A value of 0 or less is
    // treated as never verified, and the date line is then hidden.
    val last = License.lastCheckedAt(context)
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "Subscription",
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
            Text("Signed in as ${License.email(context) ?: "—"}")
            if (last > 0L) {
                Text(
                    "Last verified ${DateFormat.getDateTimeInstance().format(Date(last))}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = {
                        busy = true
                        err = null
                        scope.launch {
                            try {
                                // Forces a refresh of the license status. An inactive result opens
                                // the account page in the browser, but the gate is not re-checked
                                // from here, so the app stays unlocked until the next gate check.
                                val s = License.refresh(context, fresh = true)
                                if (!s.active) {
                                    open(context, "https://vendor.example/account")
                                }
                            } catch (e: License.ApiError) {
                                err = e.message
                            } catch (e: Exception) {
                                err = "Can't reach vendor.example. Try again later."
                            }
                            busy = false
                        }
                    },
                    enabled = !busy,
                ) { Text("Refresh") }
                // Opens the password reset page, then signs out locally straight away, so the user
                // must sign in again with the new password.
                OutlinedButton(
                    onClick = {
                        open(context, "https://vendor.example/forgot-password")
                        License.signOut(context)
                        onSignedOut()
                    },
                ) { Text("Change password") }
            }
            TextButton(onClick = AccountCardStartOpen(scope, busyState, errState, context), enabled = !busy) {
                Text("Manage billing")
            }
            TextButton(
                onClick = {
                    License.signOut(context)
                    onSignedOut()
                },
            ) { Text("Sign out") }
            // Errors from Refresh appear at the bottom of the card. A later tap clears the error
            // before the new request starts.
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
