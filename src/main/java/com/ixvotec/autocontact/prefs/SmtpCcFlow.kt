/*
 * Turns each Preferences snapshot into its smtpCc string by routing the source flow through
 * SmtpCcCollector around the downstream collector.
 */
package com.ixvotec.autocontact.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmtpCcFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SmtpCcCollector(collector))
    }
}
