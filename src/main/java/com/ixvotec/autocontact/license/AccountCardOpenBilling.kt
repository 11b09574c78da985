/*
 * Opens the billing portal from License.portalUrl and reports a failure's message, or a fallback
 * text, through err.
 */
package com.ixvotec.autocontact.license

import android.content.Context
import androidx.compose.runtime.MutableState

internal class AccountCardOpenBilling(
    private val ctx: Context,
    private val err: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            open(ctx, License.portalUrl(ctx))
        } catch (e: Exception) {
            err.value = e.message ?: "Could not open billing."
        }
        // Cleared on success and failure alike.
        busy.value = false
    }
}
