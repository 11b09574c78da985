/*
 * Paywall click handler for the weekly plan; it passes the shared scope, busy flag, error holder
 * and context to buyPlan with "weekly".
 */
package com.ixvotec.autocontact.license

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class PaywallBuyWeekly(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() = buyPlan(scope, busy, err, ctx, "weekly")
}
