package com.ixvotec.autocontact.license

/** Ordered gate states. */
internal enum class GateState {
    /** State not known yet. */
    Loading,
    /** Signed out. */
    SignIn,
    /** Bound to another device. */
    OtherDevice,
    /** No active entitlement. */
    Paywall,
    /** Entitlement active. */
    Unlocked
}
