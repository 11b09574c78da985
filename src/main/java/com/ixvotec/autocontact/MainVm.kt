/*
 * Runs a contact‑outreach screen. It holds phone and email queues as StateFlows, fills them from a
 * Uri, and reaches contacts three ways: SMS batches handed to SmsBatchService, calls placed
 * through CallController, and email sent over SMTP. Calling is a loop that closes through call
 * events. callCurrent dials, the collector in init turns CallEvent.Ended into the disposition
 * dialog, and setDisposition records the result, advances the index and, in auto mode, counts down
 * before dialing again. Email sending walks only goodEmails, so verifyEmails must run before
 * startEmailAuto has anything to send.
 */
package com.ixvotec.autocontact

import android.app.Activity
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixvotec.autocontact.db.AppDb
import com.ixvotec.autocontact.db.MessageTemplate
import com.ixvotec.autocontact.prefs.Prefs
import com.ixvotec.autocontact.sms.SmsBatchService
import com.ixvotec.autocontact.util.CallController
import com.ixvotec.autocontact.util.CallEvent
import com.ixvotec.autocontact.util.SmtpConfig
import com.ixvotec.autocontact.util.sendEmailSmtp
import com.ixvotec.autocontact.util.verifyEmail
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/**
 * Keeps the Activity because the content resolver, CallController and SmsBatchService all take it
 * as their context.
 */
class MainVm(
    private val activity: Activity,
    private val db: AppDb,
    private val prefs: Prefs
) : ViewModel() {

    // Call support
    private val callController = CallController(activity)

    // --- UI‑local state
    private val _snack = MutableStateFlow<String?>(null)
    val snack: StateFlow<String?> = _snack.asStateFlow()
    private val _phoneMode = MutableStateFlow(PhoneMode.Sms)
    val phoneMode: StateFlow<PhoneMode> = _phoneMode.asStateFlow()
    private val _phones = MutableStateFlow<List<QueueItem>>(emptyList())
    val phones: StateFlow<List<QueueItem>> = _phones.asStateFlow()
    private val _emails = MutableStateFlow<List<QueueItem>>(emptyList())
    val emails: StateFlow<List<QueueItem>> = _emails.asStateFlow()
    private val _goodEmails = MutableStateFlow<List<QueueItem>>(emptyList())
    val goodEmails: StateFlow<List<QueueItem>> = _goodEmails.asStateFlow()
    private val _badEmails = MutableStateFlow<List<QueueItem>>(emptyList())
    val badEmails: StateFlow<List<QueueItem>> = _badEmails.asStateFlow()
    /**
     * Points into phones at the next number to dial or to start an SMS batch from. setDisposition
     * can raise it to phones.size, one past the end, which callCurrent then reports as "No
     * number".
     */
    private val _currentIndex = MutableStateFlow(0)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    /**
     * Indexes goodEmails, not emails. importEmails and verifyEmails reset it to 0 because both
     * replace that list.
     */
    private val _currentEmailIndex = MutableStateFlow(0)
    val currentEmailIndex: StateFlow<Int> = _currentEmailIndex.asStateFlow()

    private val _smsTemplate = MutableStateFlow<MessageTemplate?>(null)
    val smsTemplate: StateFlow<MessageTemplate?> = _smsTemplate.asStateFlow()
    private val _emailTemplate = MutableStateFlow<MessageTemplate?>(null)
    val emailTemplate: StateFlow<MessageTemplate?> = _emailTemplate.asStateFlow()
    private val _smsAuto = MutableStateFlow(false)     // SMS batch
    val smsAuto: StateFlow<Boolean> = _smsAuto.asStateFlow()

    private val _dialAuto = MutableStateFlow(false)    // automatic calling
    val dialAuto: StateFlow<Boolean> = _dialAuto.asStateFlow()
    /**
     * Holds the seconds left before the next automatic call, from 5 down to 1, and 0 when no
     * countdown is running.
     */
    private val _dialCountdown = MutableStateFlow(0)   // countdown
    val dialCountdown: StateFlow<Int> = _dialCountdown.asStateFlow()
    private var dialCountdownJob: Job? = null

    private val _emailAuto = MutableStateFlow(false)
    val emailAuto: StateFlow<Boolean> = _emailAuto.asStateFlow()
    private var emailJob: Job? = null
    private var emailRun = 0

    /**
     * Set to true on every CallEvent.Ended and cleared only by setDisposition.
     */
    private val _showDisposition = MutableStateFlow(false)
    val showDisposition: StateFlow<Boolean> = _showDisposition.asStateFlow()
    private val _lastCallNumber = MutableStateFlow<String?>(null)
    val lastCallNumber: StateFlow<String?> = _lastCallNumber.asStateFlow()

    /**
     * Counts down as verification runs. With 10 addresses it reads 7 after the third check and 0
     * when the run finishes.
     */
    private val _verifyingEmailsRemaining = MutableStateFlow(0)
    val verifyingEmailsRemaining: StateFlow<Int> = _verifyingEmailsRemaining.asStateFlow()


    // --- DataStore flows
    val smtpServer: Flow<String> = prefs.smtpServerFlow
    val smtpPort: Flow<Int>      = prefs.smtpPortFlow
    val smtpUser: Flow<String>   = prefs.smtpUserFlow
    val smtpPass: Flow<String>   = prefs.smtpPassFlow
    val smtpFrom: Flow<String>   = prefs.smtpFromFlow
    val smtpCc: Flow<String>     = prefs.smtpCcFlow
    val smtpUseTls: Flow<Boolean> = prefs.smtpUseTlsFlow
    val sendDelayMs: Flow<Int> = prefs.sendDelayMsFlow

    val mailboxApiKey: Flow<String>  = prefs.mailboxApiKeyFlow
    val mailboxApiType: Flow<String> = prefs.mailboxApiTypeFlow



    // --- DB flows
    val templatesFlow: Flow<List<MessageTemplate>> = db.templateDao().observeAll()

    // ---------- Call
    init {
        // Watching starts before the collector below subscribes, and onCleared stops it. The
        // collector runs in viewModelScope, so it is cancelled along with the ViewModel.
        callController.startWatching()
        viewModelScope.launch {
            callController.events.collect { ev ->
                if (ev is CallEvent.Ended) {
                    // hang up, then show the disposition dialog
                    _showDisposition.value = true
                }
            }
        }
    }
    override fun onCleared() {
        callController.stopWatching()
        super.onCleared()
    }


    // --------- UI mutators
    fun setPhoneMode(m: PhoneMode) { _phoneMode.value = m }
    fun setSmsTemplate(t: MessageTemplate?) { _smsTemplate.value = t }
    fun setEmailTemplate(t: MessageTemplate?) { _emailTemplate.value = t }

    /**
     * Replaces the whole phone queue, which drops earlier statuses and notes, and restarts from
     * the first number.
     */
    fun importPhones(uri: Uri): Job = viewModelScope.launch {
        val res = com.ixvotec.autocontact.util.importPhones(activity.contentResolver, uri)
        _phones.value = res.items.map { QueueItem(it) }
        _currentIndex.value = 0
        snack("Loaded ${res.items.size} numbers")
    }

    /**
     * Good and bad lists are also emptied so verification results from an earlier import do not
     * stay on screen.
     */
    fun importEmails(uri: Uri): Job = viewModelScope.launch {
        val res = com.ixvotec.autocontact.util.importEmails(activity.contentResolver, uri)
        _emails.value = res.items.map { QueueItem(it) }
        _goodEmails.value = emptyList()
        _badEmails.value = emptyList()
        _currentEmailIndex.value = 0
        snack("Loaded ${res.items.size} emails")
    }

    private fun snack(s: String) { _snack.value = s }
    fun clearSnack() { _snack.value = null }

    // ---------- SMS Initialization ----------
    fun startSmsBatch(delayMs: Long = 1200L) {
        // Returns without any message when no SMS template is selected or the phone queue is
        // empty.
        val t = smsTemplate.value ?: return
        val list = _phones.value
        if (list.isEmpty()) return

        // Only stopSmsAuto clears this flag in this class.
        _smsAuto.value = true

        // Passes the current index, so a batch starts from where the manual queue stands rather
        // than from the top.
        SmsBatchService.start(
            ctx = activity,
            numbers = list.map { it.value },
            body = t.body,
            startIndex = _currentIndex.value,
            stepDelayMs = delayMs
        )
    }

    fun stopSmsAuto() {
        _smsAuto.value = false
        SmsBatchService.stop(activity)
    }

    /**
     * Copies the list and reassigns it so the StateFlow emits a new value. An out‑of‑range index
     * leaves the items unchanged.
     */
    private fun updatePhoneStatus(idx: Int, status: Status, note: String) {
        val list = _phones.value.toMutableList()
        if (idx in list.indices) list[idx] = list[idx].copy(status = status, note = note)
        _phones.value = list
    }

    // ---------- Call Processing ----------
    fun callCurrent() {
        val i = _currentIndex.value
        val list = _phones.value
        if (i !in list.indices) { _dialAuto.value = false; snack("No number"); return }
        val number = list[i].value
        // The number is recorded before the permission check, so an attempt without permission
        // still updates lastCallNumber.
        _lastCallNumber.value = number

        if (!callController.hasCallPermission()) { _dialAuto.value = false; snack("Grant CALL_PHONE"); return }
        callController.call(number)


    }


    /**
     * A second start while auto mode is on does nothing. The first call goes out at once, and
     * later ones are scheduled only from setDisposition.
     */
    fun startDialAuto(delayMs: Int) {
        if (_dialAuto.value) return
        _dialAuto.value = true
        callCurrent()
    }

    /**
     * Clearing the flag stops setDisposition from scheduling any further calls, and a countdown
     * already running is cancelled.
     */
    fun stopDialAuto() {
        _dialAuto.value = false
        dialCountdownJob?.cancel()
        _dialCountdown.value = 0
    }


    // ---------- Call disposition (when calling complete) ----------
    fun setDisposition(result: String) {
        // Marks the entry at the current index as DONE, using the chosen result as its note.
        updatePhoneStatus(_currentIndex.value, Status.DONE, result)
        _showDisposition.value = false
        // For example, with 3 numbers at index 2, (2 + 1).coerceAtMost(3) gives 3, so the next
        // automatic call finds no number and shows "No number".
        _currentIndex.value = (_currentIndex.value + 1).coerceAtMost(_phones.value.size)

        if (_dialAuto.value) {
            dialCountdownJob = viewModelScope.launch {
                // Publishes 5, 4, 3, 2 and 1, one second apart, then 0 just before dialing the
                // next number.
                for (t in 5 downTo 1) { _dialCountdown.value = t; delay(1000) }
                _dialCountdown.value = 0
                callCurrent() // Next Call
            }
        }
    }

    /**
     * Checks addresses one at a time and publishes the good and bad lists only after the whole
     * run, so the UI sees them all at once.
     */
    fun verifyEmails(useMx: Boolean): Job = viewModelScope.launch {
        _goodEmails.value = emptyList()
        _badEmails.value = emptyList()

        val list = _emails.value
        _verifyingEmailsRemaining.value = list.size
        val goods = ArrayList<QueueItem>()
        val bads = ArrayList<QueueItem>()
        val processed = ArrayList<QueueItem>()

        // The API key and type are read once, before the loop, so changing settings mid‑run has no
        // effect on the current run.
        val key = mailboxApiKey.firstValue("")
        val type = mailboxApiType.firstValue("Abstract")

        snack("Verifying ${list.size} emails...")

        list.forEachIndexed { i, q ->
            val ok = verifyEmail(q.value, useMx, key, type)
            if (ok) {
                val updated = q.copy(status = Status.DONE, note = "good")
                goods.add(updated)
                processed.add(updated)
            } else {
                val updated = q.copy(status = Status.FAILED, note = "bad")
                bads.add(updated)
                processed.add(updated)
            }
            _verifyingEmailsRemaining.value = list.size - (i + 1)
        }

        // processed keeps the original order, so emails keeps its order with each entry now tagged
        // good or bad.
        _emails.value = processed
        _goodEmails.value = goods
        _badEmails.value = bads
        _currentEmailIndex.value = 0

        _verifyingEmailsRemaining.value = 0
        snack("Verify done. Good ${goods.size}, Bad ${bads.size}")


    }

    fun startEmailAuto(cfg: SmtpConfig, delayMs: Int) {
        if (_emailAuto.value) return
        if (_goodEmails.value.isEmpty()) { snack("No valid emails to send. Run Verify first."); return }
        _emailAuto.value = true
        val run = ++emailRun
        val previous = emailJob
        emailJob = viewModelScope.launch {
            // The flag is re‑checked on every pass, so stopEmailAuto takes effect after the
            // current send and its delay. A loop that a later start replaced ends there too, and
            // the new loop waits for it before it reads the index.
            previous?.join()
            while (_emailAuto.value && run == emailRun) {
                val list = _goodEmails.value
                val i = _currentEmailIndex.value

                if (i in list.indices) {
                    val current = list[i]
                    val addr = current.value
                    // The template is read for each message, so switching templates mid‑batch
                    // changes the later mails. With no template, the subject and body are both
                    // empty.
                    val subj = _emailTemplate.value?.subject ?: ""
                    val body = _emailTemplate.value?.body ?: ""

                    val ok = sendEmailSmtp(cfg, addr, subj, body)

                    updateEmailStatusInCategories(current.value, if (ok) Status.DONE else Status.FAILED, if (ok) "sent" else "failed")

                    // For example, with 4 good addresses, sending index 3 moves the index to 4.
                    // The next pass then falls into the else branch and ends the batch.
                    _currentEmailIndex.value = (i + 1).coerceAtMost(list.size)
                    delay(delayMs.toLong())
                } else {
                    _emailAuto.value = false
                    snack("Batch sending complete")
                }
            }
        }
    }

    fun stopEmailAuto() { _emailAuto.value = false }

    /**
     * Matches by address, so only the first entry with a duplicate address is updated. badEmails
     * is never touched here.
     */
    private fun updateEmailStatusInCategories(emailValue: String, status: Status, note: String) {
        // 1. Update the master 'emails' list
        val masterList = _emails.value.toMutableList()
        masterList.indexOfFirst { it.value == emailValue }.let { idx ->
            if (idx != -1) masterList[idx] = masterList[idx].copy(status = status, note = note)
        }
        _emails.value = masterList

        // 2. Update the 'goodEmails' list (where the item is now located)
        val goodList = _goodEmails.value.toMutableList()
        goodList.indexOfFirst { it.value == emailValue }.let { idx ->
            if (idx != -1) goodList[idx] = goodList[idx].copy(status = status, note = note)
        }
        _goodEmails.value = goodList
    }

    // ---------- Template & SMTP Management ----------
    suspend fun saveTemplate(t: MessageTemplate) { db.templateDao().upsert(t) }
    suspend fun deleteTemplate(t: MessageTemplate) { db.templateDao().delete(t) }

    /**
     * Writes each setting to Prefs one after another, and reports "Saved settings" only after
     * every write has returned.
     */
    suspend fun saveSmtp(host: String, port: Int, user: String, pass: String, from: String, cc: String?, useTls: Boolean, delayMs: Int,
        apiKey: String, apiType: String) {
        prefs.setSmtpServer(host); prefs.setSmtpPort(port); prefs.setSmtpUser(user); prefs.setSmtpPass(pass)
        prefs.setSmtpFrom(from); prefs.setSmtpCc(cc ?: ""); prefs.setSmtpUseTls(useTls); prefs.setSendDelayMs(delayMs)
        prefs.setMailboxApiKey(apiKey); prefs.setMailboxApiType(apiType)
        snack("Saved settings")
    }

    /**
     * Builds an SmtpConfig from the stored settings, using fallbacks such as port 587 and TLS on.
     */
    suspend fun readSmtpConfig(): SmtpConfig {
        return SmtpConfig(
            server = smtpServer.firstValue("mail.privateemail.com"),
            port = smtpPort.firstValue(587),
            user = smtpUser.firstValue(""),
            pass = smtpPass.firstValue(""),
            from = smtpFrom.firstValue(""),
            cc = smtpCc.firstValue(""),
            useTls = smtpUseTls.firstValue(true)
        )
    }
}

/** The first value the flow gives, or default when it ends without one. */
private suspend fun <T> Flow<T>.firstValue(default: T): T = firstOrNull() ?: default
