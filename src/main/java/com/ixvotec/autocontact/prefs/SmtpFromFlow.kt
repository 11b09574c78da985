/*
 * Turns each Preferences snapshot into its smtpFrom string by routing the source flow through
 * SmtpFromCollector around the downstream collector.
 */
package com.ixvotec.autocontact.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmtpFromFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SmtpFromCollector(collector))
    }
}
