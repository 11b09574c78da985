/*
 * Sign-out action that clears the license through License.signOut, then tells the caller through
 * onSignedOut.
 */
package com.ixvotec.autocontact.license

import android.content.Context

private class AccountCardSignOut(
    private val ctx: Context,
    private val onSignedOut: () -> Unit
) : () -> Unit {
    override fun invoke() {
        License.signOut(ctx)
        onSignedOut()
    }
}
