/*
 * Turns each Preferences snapshot into its smtpFrom string by routing the source flow through
 * PrefsMapCollector8 around the downstream collector.
 */
package com.ixvotec.autocontact.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrefsMapFlow8(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(PrefsMapCollector8(collector))
    }
}
