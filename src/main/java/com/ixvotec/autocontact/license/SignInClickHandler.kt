/*
 * Runs sign-in or registration on a coroutine, sharing its busy, error, mode, email and password
 * states with the label and toggle classes.
 */
package com.ixvotec.autocontact.license

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SignInClickHandler(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val ctx: Context,
    private val onSignedIn: () -> Unit,
    private val register: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val pw: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Busy is set and the old error cleared before launching, so the label changes at once.
        busy.value = true
        err.value = null
        scope.launch {
            try {
                // The register flag picks the call, and onSignedIn runs only if that call returns
                // without throwing.
                if (register.value) License.register(ctx, email.value, pw.value)
                else License.login(ctx, email.value, pw.value)
                onSignedIn()
            } catch (e: License.ApiError) {
                err.value = e.message
            } catch (e: Exception) {
                // Any other failure is reported as a connectivity problem.
                err.value = "Can't reach vendor.example. Check your internet connection."
            }
            // This is reached after success or any caught exception, so busy always resets.
            busy.value = false
        }
    }

}
