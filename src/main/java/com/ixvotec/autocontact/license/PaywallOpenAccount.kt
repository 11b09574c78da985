/*
 * Paywall click handler that opens the fixed account web page through open.
 */
package com.ixvotec.autocontact.license

import android.content.Context

private class PaywallOpenAccount(private val ctx: Context) : () -> Unit {
    override fun invoke() =
        open(ctx, "https://vendor.example/auto-texts/account")
}
