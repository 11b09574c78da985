/*
 * The two call-state signals that CallController emits: a call went off-hook or returned to idle.
 */
package com.ixvotec.autocontact.util

sealed class CallEvent {
    data object Started : CallEvent()
    data object Ended : CallEvent()
}
