/*
 * Text-field change callback that stores the typed email with surrounding whitespace trimmed.
 */
package com.ixvotec.autocontact.license

import androidx.compose.runtime.MutableState

internal class EmailChangeHandler(private val email: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        email.value = value.trim()
    }

}
