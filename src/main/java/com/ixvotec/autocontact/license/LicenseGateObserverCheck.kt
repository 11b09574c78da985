/*
 * Runs checkLicense with the shared state, status and message holders; its last argument is true
 * only while state is anything other than Unlocked.
 */
package com.ixvotec.autocontact.license

import android.content.Context
import androidx.compose.runtime.MutableState

private class LicenseGateObserverCheck(
    private val state: MutableState<GateState>,
    private val ctx: Context,
    private val lastStatus: MutableState<License.Status?>,
    private val message: MutableState<String?>
) {
    suspend operator fun invoke() {
        checkLicense(ctx, state, lastStatus, message, state.value != GateState.Unlocked)
    }
}
