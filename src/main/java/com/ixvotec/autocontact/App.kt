/*
 * The main screen: one tab of BottomTab at a time above a bottom bar, and MainVm's snack messages
 * at the foot, each cleared once it has been shown. Phones imports numbers and sends SMS batches
 * now or later, or dials them one by one with a disposition after each call. Email imports,
 * verifies and mails addresses. Templates, Settings and Contact keep the message templates, the
 * SMTP and mailbox API settings with the account card, and the support line.
 */
package com.ixvotec.autocontact

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.ixvotec.autocontact.db.MessageTemplate
import com.ixvotec.autocontact.db.TemplateType
import com.ixvotec.autocontact.license.AccountCard
import com.ixvotec.autocontact.prefs.Prefs
import com.ixvotec.autocontact.setup.Setup
import com.ixvotec.autocontact.util.SmsScheduler
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private val tabIcons: Map<BottomTab, ImageVector> = mapOf(
    BottomTab.Phones to Icons.Default.Phone,
    BottomTab.Email to Icons.Default.Email,
    BottomTab.Templates to Icons.Default.List,
    BottomTab.Settings to Icons.Default.Settings,
    BottomTab.Contact to Icons.Default.Info,
)

/** Results a call can be marked with after it ends. */
private val dispositions = listOf("Answered", "No answer", "Voicemail", "Busy", "Wrong number")

@Composable
fun App(vm: MainVm) {
    // rememberSaveable keeps the chosen tab when the activity is recreated, for example on
    // rotation, so the user stays on the same tab.
    var tab by rememberSaveable { mutableStateOf(BottomTab.Phones) }
    val snackHost = remember { SnackbarHostState() }
    val snack by vm.snack.collectAsState()
    // The message is cleared only after it was shown, so a later equal message shows again.
    LaunchedEffect(snack) {
        // A null snack means there is nothing to show, so the effect returns at once.
        val s = snack ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed or times out. If snack changes
        // before that, LaunchedEffect cancels this run and starts again with the new text. The
        // cancelled run never reaches clearSnack.
        snackHost.showSnackbar(s)
        vm.clearSnack()
    }
    Scaffold(
        snackbarHost = { SnackbarHost(snackHost) },
        bottomBar = {
            NavigationBar {
                // The bar lists the tabs in BottomTab's declaration order. Every entry needs an
                // icon in tabIcons, because getValue throws on a missing key.
                BottomTab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = { Icon(tabIcons.getValue(t), contentDescription = null) },
                        label = { Text(t.name) },
                    )
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only the chosen tab is in composition. Switching tabs drops everything a tab holds
            // with remember or rememberSaveable, such as a half-typed minutes value or an open
            // picker.
            when (tab) {
                BottomTab.Phones -> PhonesTab(vm)
                BottomTab.Email -> EmailTab(vm)
                BottomTab.Templates -> TemplatesTab(vm)
                BottomTab.Settings -> SettingsTab(vm)
                BottomTab.Contact -> ContactTab()
            }
        }
    }
}

/**
 * Reads every phone-side flow of the view model as Compose state, so any change there recomposes
 * the tab. The Sms mode schedules batches through SmsScheduler. The Dial mode calls the number at
 * currentIndex and asks for a disposition after each call.
 */
@Composable
private fun ColumnScope.PhonesTab(vm: MainVm) {
    val ctx = LocalContext.current
    val phones by vm.phones.collectAsState()
    val index by vm.currentIndex.collectAsState()
    val mode by vm.phoneMode.collectAsState()
    val template by vm.smsTemplate.collectAsState()
    val smsAuto by vm.smsAuto.collectAsState()
    val dialAuto by vm.dialAuto.collectAsState()
    val countdown by vm.dialCountdown.collectAsState()
    val showDisposition by vm.showDisposition.collectAsState()
    // Until templatesFlow emits, the picker sees an empty list and shows its "no templates" text.
    val templates by vm.templatesFlow.collectAsState(emptyList())
    var picking by remember { mutableStateOf(false) }
    // The minutes field starts at "10" and is kept as raw text. It is parsed only when Schedule is
    // pressed.
    var minutes by rememberSaveable { mutableStateOf("10") }
    // Holds the confirmation line after a schedule. It uses plain remember, so it is gone after
    // recreation or a tab switch.
    var scheduled by remember { mutableStateOf<String?>(null) }
    // OpenDocument hands back null when the user backs out of the picker, and then nothing is
    // imported.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.importPhones(uri)
    }

    Button(onClick = { pickFile.launch(arrayOf("text/*")) }) { Text("Import numbers") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PhoneMode.entries.forEach { m ->
            FilterChip(selected = mode == m, onClick = { vm.setPhoneMode(m) }, label = { Text(m.name) })
        }
    }
    when (mode) {
        PhoneMode.Sms -> {
            OutlinedButton(onClick = { picking = true }) { Text(template?.title ?: "Choose SMS template") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Start is disabled while smsAuto is true and Stop only while it is true, so at
                // most one of the two can be pressed.
                Button(onClick = { vm.startSmsBatch() }, enabled = !smsAuto) { Text("Start batch") }
                OutlinedButton(onClick = { vm.stopSmsAuto() }, enabled = smsAuto) { Text("Stop") }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = minutes,
                    onValueChange = { minutes = it },
                    label = { Text("Minutes") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
                // Schedule needs a chosen template and at least one number. Both the enabled flag
                // and the early return check the template. The batch starts at the current queue
                // index, so numbers already passed are skipped.
                Button(
                    onClick = {
                        val t = template ?: return@Button
                        val m = minutes.toIntOrNull() ?: 0
                        SmsScheduler.scheduleBatch(ctx, m, phones.map { it.value }, t.body, index)
                        scheduled = "Batch scheduled in ${m.coerceAtLeast(1)} min"
                    },
                    enabled = template != null && phones.isNotEmpty(),
                ) { Text("Schedule") }
            }
            scheduled?.let { Text(it) }
        }
        PhoneMode.Dial -> {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { vm.callCurrent() }) { Text("Call current") }
                // The single button flips between starting and stopping automatic dialling,
                // following dialAuto.
                if (dialAuto) OutlinedButton(onClick = { vm.stopDialAuto() }) { Text("Stop auto dial") }
                else OutlinedButton(onClick = { vm.startDialAuto(5000) }) { Text("Auto dial") }
            }
            // The countdown line appears only while the value is above zero. A value of zero or
            // below hides it.
            if (countdown > 0) Text("Next call in $countdown")
        }
    }
    // The current index marks the row that the next call or batch starts from.
    QueueList(phones, current = index)

    if (picking) {
        // The picker lists only SMS templates. A pick goes to setSmsTemplate, and the last lambda
        // closes the dialog by clearing picking.
        TemplatePickerDialog(templates, TemplateType.SMS, template, vm::setSmsTemplate) { picking = false }
    }
    if (showDisposition) {
        // Stays open until a result is chosen; the choice moves the queue on.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("How did the call go?") },
            text = {
                Column {
                    // Every listed result is a button. The dialog offers no other way out, so a
                    // disposition must be chosen.
                    dispositions.forEach { d -> TextButton(onClick = { vm.setDisposition(d) }) { Text(d) } }
                }
            },
            confirmButton = {},
        )
    }
}

/**
 * Email side of the app: import, optional MX checking, verification and timed sending. Good and
 * bad lists come from the view model, and the chips only choose which of the three lists the queue
 * shows.
 */
@Composable
private fun ColumnScope.EmailTab(vm: MainVm) {
    val ctx = LocalContext.current
    // The Prefs instance is built once while this tab stays in composition. The MX switch reads
    // and writes it directly rather than through the view model.
    val prefs = remember { Prefs(ctx) }
    val scope = rememberCoroutineScope()
    val emails by vm.emails.collectAsState()
    val good by vm.goodEmails.collectAsState()
    val bad by vm.badEmails.collectAsState()
    val remaining by vm.verifyingEmailsRemaining.collectAsState()
    val template by vm.emailTemplate.collectAsState()
    val emailAuto by vm.emailAuto.collectAsState()
    // The switch shows off until the stored MX preference first arrives.
    val useMx by prefs.emailVerifyMxFlow.collectAsState(false)
    val delayMs by vm.sendDelayMs.collectAsState(0)
    val templates by vm.templatesFlow.collectAsState(emptyList())
    var picking by remember { mutableStateOf(false) }
    // The chip names here must match the strings in the when below, or the list falls back to all
    // addresses.
    var shown by remember { mutableStateOf("All") }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.importEmails(uri)
    }

    Button(onClick = { pickFile.launch(arrayOf("text/*")) }) { Text("Import addresses") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The write runs in a coroutine. The switch moves once emailVerifyMxFlow emits the new
        // value, not on the tap itself.
        Switch(checked = useMx, onCheckedChange = { on -> scope.launch { prefs.setEmailVerifyMx(on) } })
        Text("Check MX", modifier = Modifier.weight(1f))
        // Verify is disabled while any addresses remain to be checked, so two runs cannot overlap.
        Button(onClick = { vm.verifyEmails(useMx) }, enabled = remaining == 0) { Text("Verify") }
    }
    if (remaining > 0) Text("Verifying… $remaining left")
    OutlinedButton(onClick = { picking = true }) { Text(template?.title ?: "Choose email template") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The SMTP settings are read at the moment Start is pressed, inside the coroutine. They go
        // out together with the delay last emitted by sendDelayMs, which is 0 until the first
        // value arrives.
        Button(onClick = { scope.launch { vm.startEmailAuto(vm.readSmtpConfig(), delayMs) } }, enabled = !emailAuto) {
            Text("Start sending")
        }
        OutlinedButton(onClick = { vm.stopEmailAuto() }, enabled = emailAuto) { Text("Stop") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip shows its list size, for example "Good (12)".
        listOf("All" to emails.size, "Good" to good.size, "Bad" to bad.size).forEach { (name, n) ->
            FilterChip(selected = shown == name, onClick = { shown = name }, label = { Text("$name ($n)") })
        }
    }
    // Email rows have no current position, so -1 is passed and no row is marked.
    QueueList(
        when (shown) {
            "Good" -> good
            "Bad" -> bad
            else -> emails
        },
        current = -1,
    )

    if (picking) {
        TemplatePickerDialog(templates, TemplateType.EMAIL, template, vm::setEmailTemplate) { picking = false }
    }
}

/**
 * Lists every template with edit and delete actions. The open dialog and the template being edited
 * are two MutableState holders, shared with TemplateEditDialog so the dialog can close itself.
 */
@Composable
private fun ColumnScope.TemplatesTab(vm: MainVm) {
    val scope = rememberCoroutineScope()
    val templates by vm.templatesFlow.collectAsState(emptyList())
    val editing = remember { mutableStateOf<MessageTemplate?>(null) }
    val showEdit = remember { mutableStateOf(false) }

    // A null editing value makes the dialog create a new template instead of editing one.
    Button(onClick = { editing.value = null; showEdit.value = true }) { Text("Add template") }
    LazyColumn(modifier = Modifier.weight(1f)) {
        items(templates) { t ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(t.title, fontWeight = FontWeight.Bold)
                    Text("${t.type.name} · ${t.body}", maxLines = 1, style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = TemplateEditClick(t, editing, showEdit)) { Text("Edit") }
                TextButton(onClick = TemplateDeleteClick(scope, vm, t)) { Text("Delete") }
            }
            Divider()
        }
    }
    // saveTemplate runs in this tab's coroutine scope. The dialog closes straight after onSave and
    // does not wait for the write.
    if (showEdit.value) TemplateEditDialog(editing, showEdit) { t -> scope.launch { vm.saveTemplate(t) } }
}

/** Add (editing holds null) or edit one template; Save keeps the id, so an edit replaces the row. */
@Composable
private fun TemplateEditDialog(
    editing: MutableState<MessageTemplate?>,
    showEdit: MutableState<Boolean>,
    onSave: (MessageTemplate) -> Unit,
) {
    val old = editing.value
    // These states take their start values only when the dialog enters composition. Each opening
    // starts from the template being edited, or from blank SMS fields for a new one.
    var type by remember { mutableStateOf(old?.type ?: TemplateType.SMS) }
    var title by remember { mutableStateOf(old?.title ?: "") }
    var subject by remember { mutableStateOf(old?.subject ?: "") }
    var body by remember { mutableStateOf(old?.body ?: "") }
    Dialog(onDismissRequest = { showEdit.value = false }) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(if (old == null) "New template" else "Edit template", style = MaterialTheme.typography.titleLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TemplateType.entries.forEach { t ->
                        FilterChip(selected = type == t, onClick = { type = t }, label = { Text(t.name) })
                    }
                }
                OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true)
                // Only email templates get a subject field.
                if (type == TemplateType.EMAIL) {
                    OutlinedTextField(subject, { subject = it }, label = { Text("Subject") }, singleLine = true)
                }
                OutlinedTextField(body, { body = it }, label = { Text("Body") }, minLines = 3)
                Row(modifier = Modifier.align(Alignment.End)) {
                    TextButton(onClick = { showEdit.value = false }) { Text("Cancel") }
                    // Save is enabled only when title and body are not blank. It copies the old
                    // template, or a fresh one, with the edited fields and a new updatedAt. For
                    // SMS the subject is saved as "", so turning an email template into SMS drops
                    // its subject.
                    TextButton(
                        onClick = {
                            val base = old ?: MessageTemplate(type = type, title = title, body = body)
                            onSave(
                                base.copy(
                                    type = type,
                                    title = title,
                                    subject = if (type == TemplateType.EMAIL) subject else "",
                                    body = body,
                                    updatedAt = System.currentTimeMillis(),
                                ),
                            )
                            showEdit.value = false
                        },
                        enabled = title.isNotBlank() && body.isNotBlank(),
                    ) { Text("Save") }
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.SettingsTab(vm: MainVm) {
    // The cast gives null if the context is not an Activity. Sign-out then simply does not
    // recreate anything.
    val activity = LocalContext.current as? Activity
    val scope = rememberCoroutineScope()
    var server by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("") }
    var user by rememberSaveable { mutableStateOf("") }
    var pass by rememberSaveable { mutableStateOf("") }
    var from by rememberSaveable { mutableStateOf("") }
    var cc by rememberSaveable { mutableStateOf("") }
    var useTls by rememberSaveable { mutableStateOf(false) }
    var delayMs by rememberSaveable { mutableStateOf("") }
    var apiKey by rememberSaveable { mutableStateOf("") }
    var apiType by rememberSaveable { mutableStateOf("") }
    // The fields start from the stored settings; an unset port or delay shows empty.
    LaunchedEffect(Unit) {
        server = vm.smtpServer.first()
        // A stored port of 0 or less shows as an empty field, and 587 shows as "587". The delay
        // below follows the same rule.
        port = vm.smtpPort.first().takeIf { it > 0 }?.toString() ?: ""
        user = vm.smtpUser.first()
        pass = vm.smtpPass.first()
        from = vm.smtpFrom.first()
        cc = vm.smtpCc.first()
        useTls = vm.smtpUseTls.first()
        delayMs = vm.sendDelayMs.first().takeIf { it > 0 }?.toString() ?: ""
        apiKey = vm.mailboxApiKey.first()
        apiType = vm.mailboxApiType.first()
    }

    Column(
        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("SMTP", fontWeight = FontWeight.Bold)
        SettingField("SMTP server", server) { server = it }
        SettingField("Port", port, KeyboardType.Number) { port = it }
        SettingField("User", user) { user = it }
        // The password has its own field so it can be masked, which SettingField does not offer.
        OutlinedTextField(
            pass, { pass = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        SettingField("From", from, KeyboardType.Email) { from = it }
        SettingField("Cc", cc, KeyboardType.Email) { cc = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Use TLS", modifier = Modifier.weight(1f))
            Switch(checked = useTls, onCheckedChange = { useTls = it })
        }
        SettingField("Send delay (ms)", delayMs, KeyboardType.Number) { delayMs = it }
        Text("Mailbox API", fontWeight = FontWeight.Bold)
        SettingField("API key", apiKey) { apiKey = it }
        // The API type is free text, and the label lists the names the user can enter.
        SettingField("API type (Abstract, Hunter, Emailable, ZeroBounce, Kickbox, EmailListVerify)", apiType) { apiType = it }
        Button(
            onClick = {
                scope.launch {
                    // A port or delay that is empty or not a number is saved as 0. On the next
                    // load it shows as an empty field again.
                    vm.saveSmtp(
                        server, port.toIntOrNull() ?: 0, user, pass, from, cc, useTls,
                        delayMs.toIntOrNull() ?: 0, apiKey, apiType,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Save") }
        // After sign-out the activity starts anew, and the licence gate then shows the sign-in form.
        AccountCard(onSignedOut = { activity?.recreate() })
    }
}

@Composable
private fun SettingField(label: String, value: String, type: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    OutlinedTextField(
        value, onChange, label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type), modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun ContactTab() {
    val ctx = LocalContext.current
    Text("Support", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    Text("Phone: 555-555-0100")
    Text("Email: support@vendor.example")
    Button(onClick = { Setup.openGuide(ctx) }) { Text("Open the guide") }
}

/** A queue with each entry's status and note; the entry at current is marked. */
@Composable
private fun ColumnScope.QueueList(items: List<QueueItem>, current: Int) {
    // weight(1f) lets the list take the space left in the tab's column and scroll inside it.
    LazyColumn(modifier = Modifier.weight(1f)) {
        // The row whose index equals current is prefixed with an arrow and set in bold. A current
        // of -1 matches no row.
        itemsIndexed(items) { i, q ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(
                    (if (i == current) "▶ " else "") + q.value,
                    modifier = Modifier.weight(1f),
                    fontWeight = if (i == current) FontWeight.Bold else FontWeight.Normal,
                )
                // Shows the status alone when the note is blank, otherwise "status · note".
                Text(if (q.note.isBlank()) q.status.name else "${q.status.name} · ${q.note}")
            }
            Divider()
        }
    }
}

/** Templates of one type, through TemplatePickerItems; a pick closes the dialog. */
@Composable
private fun TemplatePickerDialog(
    templates: List<MessageTemplate>,
    type: TemplateType,
    selected: MessageTemplate?,
    onPick: (MessageTemplate) -> Unit,
    onDismiss: () -> Unit,
) {
    // Lists only templates of the given type. Picking one calls onPick and then onDismiss, so the
    // dialog closes on a pick. If no template of the type exists, it shows a hint instead of a
    // list.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Choose ${type.name} template") },
        text = {
            val filtered = templates.filter { it.type == type }
            if (filtered.isEmpty()) Text("No ${type.name} templates yet. Add one in Templates.")
            else LazyColumn(content = TemplatePickerItems(filtered, { onPick(it); onDismiss() }, selected))
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
