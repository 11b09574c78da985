/*
 * Text-field change callback that stores the typed password exactly as entered, untrimmed.
 */
package com.ixvotec.autocontact.license

import androidx.compose.runtime.MutableState

internal class PasswordChangeHandler(private val pw: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        pw.value = value
    }

}
