/*
 * Typed DataStore Preferences keys shared across the app for email MX checking, SMTP delivery,
 * send pacing, import tracking and mailbox API settings. Code that reads or writes a setting must
 * use the same key object, so the stored name and value type stay consistent.
 */
package com.ixvotec.autocontact.prefs

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object Keys {
    val emailVerifyMx = booleanPreferencesKey("email_verify_mx")

    // SMTP Settings
    val smtpServer = stringPreferencesKey("smtp_server")
    val smtpPort = intPreferencesKey("smtp_port")
    val smtpUser = stringPreferencesKey("smtp_user")
    val smtpPass = stringPreferencesKey("smtp_pass")
    val smtpFrom = stringPreferencesKey("smtp_from")
    val smtpCc = stringPreferencesKey("smtp_cc")
    val smtpUseTls = booleanPreferencesKey("smtp_use_tls")
    
    // Send Options
    val sendDelayMs = intPreferencesKey("send_delay_ms")
    /**
     * This timeout is stored in whole seconds, while the send delay above is in milliseconds.
     */
    val emailVerifyTimeoutSec = intPreferencesKey("email_verify_timeout_sec")
    val lastImportedName = stringPreferencesKey("last_imported_name")

    // Mailbox API settings
    val mailboxApiKey = stringPreferencesKey("mailbox_api_key")
    val mailboxApiType = stringPreferencesKey("mailbox_api_type")
}
