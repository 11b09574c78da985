/*
 * Exposes stored settings for email verification, import, SMTP sending and a mailbox API as flows,
 * and writes each one back through a suspending setter. Every flow maps the same preferences
 * store's data, so a write through any setter makes all flows emit again, not only the one whose
 * key changed. Readers collect the flows, and writers call the setters from a coroutine, in no
 * required order.
 */
package com.ixvotec.autocontact.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's one settings store, shared by every Prefs instance. */
private val Context.dataStore by preferencesDataStore(name = "settings")

/**
 * Holds only the context. All values live in the store reached through it, so separate instances
 * read and write the same settings.
 */
class Prefs(private val context: Context) {
    /**
     * A missing key reads as false, so an unset flag and a stored false look the same to
     * collectors.
     */
    val emailVerifyMxFlow: Flow<Boolean> = context.dataStore.data
        .map { it[Keys.emailVerifyMx] ?: false }

    /**
     * A never-set timeout reads as 0 rather than null, so collectors cannot tell it apart from a
     * stored zero.
     */
    val emailVerifyTimeoutFlow: Flow<Int> = context.dataStore.data
        .map { it[Keys.emailVerifyTimeoutSec] ?: 0 }

    val lastImportedNameFlow: Flow<String> = context.dataStore.data
        .map { it[Keys.lastImportedName] ?: "" }

    // ── SMTP ──────────────────────────────────────────────────────────────────
    val smtpServerFlow: Flow<String> = context.dataStore.data
        .map { it[Keys.smtpServer] ?: "" }

    /**
     * An unset port also reads as 0 until setSmtpPort stores a value.
     */
    val smtpPortFlow: Flow<Int> = context.dataStore.data
        .map { it[Keys.smtpPort] ?: 0 }

    val smtpUserFlow: Flow<String> = context.dataStore.data
        .map { it[Keys.smtpUser] ?: "" }

    val smtpPassFlow: Flow<String> = context.dataStore.data
        .map { it[Keys.smtpPass] ?: "" }

    val smtpFromFlow: Flow<String> = context.dataStore.data
        .map { it[Keys.smtpFrom] ?: "" }

    val smtpCcFlow: Flow<String> = context.dataStore.data
        .map { it[Keys.smtpCc] ?: "" }

    val smtpUseTlsFlow: Flow<Boolean> = context.dataStore.data
        .map { it[Keys.smtpUseTls] ?: false }

    val sendDelayMsFlow: Flow<Int> = context.dataStore.data
        .map { it[Keys.sendDelayMs] ?: 0 }

    // ── Mailbox API ───────────────────────────────────────────────────────────
    val mailboxApiKeyFlow: Flow<String> = context.dataStore.data
        .map { it[Keys.mailboxApiKey] ?: "" }

    val mailboxApiTypeFlow: Flow<String> = context.dataStore.data
        .map { it[Keys.mailboxApiType] ?: "" }

    /**
     * Each setter runs one edit transaction, suspends until the write completes, and returns the
     * resulting preferences snapshot.
     */
    suspend fun setEmailVerifyMx(v: Boolean) =
        context.dataStore.edit { it[Keys.emailVerifyMx] = v }

    suspend fun setEmailVerifyTimeoutSec(v: Int) =
        context.dataStore.edit { it[Keys.emailVerifyTimeoutSec] = v }

    suspend fun setLastImportedName(v: String) =
        context.dataStore.edit { it[Keys.lastImportedName] = v }

    // ── SMTP 설정 저장 ─────────────────────────────────────────────────────────
    suspend fun setSmtpServer(v: String)   = context.dataStore.edit { it[Keys.smtpServer]   = v }
    /**
     * The int is stored as given, with no range check, so a negative port is kept and read back
     * unchanged.
     */
    suspend fun setSmtpPort(v: Int)        = context.dataStore.edit { it[Keys.smtpPort]     = v }
    suspend fun setSmtpUser(v: String)     = context.dataStore.edit { it[Keys.smtpUser]     = v }
    suspend fun setSmtpPass(v: String)     = context.dataStore.edit { it[Keys.smtpPass]     = v }
    suspend fun setSmtpFrom(v: String)     = context.dataStore.edit { it[Keys.smtpFrom]     = v }
    suspend fun setSmtpCc(v: String)       = context.dataStore.edit { it[Keys.smtpCc]       = v }
    suspend fun setSmtpUseTls(v: Boolean)  = context.dataStore.edit { it[Keys.smtpUseTls]   = v }
    suspend fun setSendDelayMs(v: Int)     = context.dataStore.edit { it[Keys.sendDelayMs]  = v }

    // ── Mailbox API 저장 ───────────────────────────────────────────────────────
    suspend fun setMailboxApiKey(v: String)  = context.dataStore.edit { it[Keys.mailboxApiKey]  = v }
    suspend fun setMailboxApiType(v: String) = context.dataStore.edit { it[Keys.mailboxApiType] = v }
}
