/*
 * Adapts a Flow of Preferences into a Flow of String by collecting the source through a
 * SmtpPassCollector wrapped around the downstream collector.
 */
package com.ixvotec.autocontact.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmtpPassFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SmtpPassCollector(collector))
    }
}
