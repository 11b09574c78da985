/*
 * Casts each upstream value to Preferences, which throws if it is anything else, and emits
 * smtpPass or an empty string when unset.
 */
package com.ixvotec.autocontact.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SmtpPassCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as Preferences)[Keys.smtpPass] ?: "")
    }
}
