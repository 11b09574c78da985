/*
 * Opens the account page with the forgot-password query, passing the context to open.
 */
package com.ixvotec.autocontact.license

import android.content.Context

internal class ForgotPasswordClick(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        open(ctx, "https://vendor.example/auto-texts/account?forgot=1")
    }

}
