/*
 * Renders the sign-out label, reading the stored license email again on each composition.
 */
package com.ixvotec.autocontact.license

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PaywallSignOutText(private val ctx: Context) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // A null email leaves the parentheses empty.
        val currentEmail = License.email(ctx)
        Text("Sign out (${currentEmail ?: ""})")
    }
}
