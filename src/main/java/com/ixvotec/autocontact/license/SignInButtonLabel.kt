/*
 * Picks the submit button text from shared state, and busy outranks the mode so a pending request
 * always shows the waiting text.
 */
package com.ixvotec.autocontact.license

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SignInButtonLabel(
    private val busy: MutableState<Boolean>,
    private val register: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            when {
                busy.value -> "Please wait…"
                // When busy is false, the register flag chooses between the create-account and
                // sign-in text.
                register.value -> "Create account"
                else -> "Sign in"
            }
        )
    }
}
