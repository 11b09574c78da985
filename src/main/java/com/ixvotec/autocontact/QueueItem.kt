/*
 * Immutable value with a Status, defaulting to PENDING and an empty note.
 */
package com.ixvotec.autocontact

data class QueueItem(val value: String, val status: Status = Status.PENDING, val note: String = "")
