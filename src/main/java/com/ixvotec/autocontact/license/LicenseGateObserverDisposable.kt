/*
 * Cleanup result for a DisposableEffect: when the effect leaves composition or its keys change, it
 * detaches observer from owner's lifecycle.
 */
package com.ixvotec.autocontact.license

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LicenseGateObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
