/*
 * Dismiss action that calls Setup.setDismissed(ctx, false), then notifies the caller through the
 * same onSignedOut callback.
 */
package com.ixvotec.autocontact.license

import android.content.Context
import com.ixvotec.autocontact.setup.Setup

private class AccountCardDismiss(
    private val ctx: Context,
    private val onSignedOut: () -> Unit
) : () -> Unit {
    override fun invoke() {
        Setup.setDismissed(ctx, false)
        onSignedOut()
    }
}
