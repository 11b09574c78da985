/*
 * Flips between sign-in and register mode and clears any error left from the previous attempt.
 */
package com.ixvotec.autocontact.license

import androidx.compose.runtime.MutableState

internal class RegisterToggleAction(
    private val register: MutableState<Boolean>,
    private val err: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        register.value = !register.value
        err.value = null
    }

}
