/*
 * Click handler that starts opening billing: it sets busy and clears err before launching the work
 * in scope.
 */
package com.ixvotec.autocontact.license

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AccountCardStartOpen(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        // Reset to false by AccountCardOpenBilling.
        busy.value = true
        err.value = null
        scope.launch { AccountCardOpenBilling(ctx, err, busy).invoke() }
    }
}
