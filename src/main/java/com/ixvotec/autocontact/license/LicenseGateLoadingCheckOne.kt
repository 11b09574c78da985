/*
 * Forces a license recheck: state becomes Loading first, then checkLicense runs with the shared
 * holders and its last argument fixed to true.
 */
package com.ixvotec.autocontact.license

import android.content.Context
import androidx.compose.runtime.MutableState

private class LicenseGateLoadingCheckOne(
    private val state: MutableState<GateState>,
    private val ctx: Context,
    private val lastStatus: MutableState<License.Status?>,
    private val message: MutableState<String?>
) {
    suspend operator fun invoke() {
        state.value = GateState.Loading
        checkLicense(ctx, state, lastStatus, message, true)
    }
}
