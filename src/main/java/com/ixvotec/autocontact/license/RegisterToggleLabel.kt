/*
 * Shows the mode-switch link text, which always names the mode the toggle switches to rather than
 * the current one.
 */
package com.ixvotec.autocontact.license

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RegisterToggleLabel(private val register: MutableState<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            if (register.value) "Already have an account? Sign in"
            else "New here? Create an account"
        )
    }
}
