/*
 * Test helpers: App(vm) composed behind the gates with a real MainVm from the real AppDb and Prefs,
 * a file handed back from the system document picker, and waiting for a text.
 */
package com.ixvotec.autocontact

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.ixvotec.autocontact.db.AppDb
import com.ixvotec.autocontact.db.MessageTemplate
import com.ixvotec.autocontact.prefs.Prefs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** An activity showing App(vm); the templates are the only ones stored. */
class AppHost(vararg templates: MessageTemplate) {
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    val activity: ComponentActivity = controller.get()
    val vm: MainVm

    init {
        val db = AppDb.get(activity)
        runBlocking(Dispatchers.IO) {
            db.clearAllTables()
            templates.forEach { db.templateDao().upsert(it) }
        }
        vm = MainVm(activity, db, Prefs(activity))
        activity.setContent { App(vm) }
        open.add(controller)
    }

    /** Answers the document picker that the last tap opened with a file holding text. */
    fun pickFile(name: String, text: String) {
        val f = File(activity.cacheDir, name).apply { writeText(text) }
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }
}

private val open = mutableListOf<ActivityController<ComponentActivity>>()

/**
 * Ends the AppHost activities and runs what is left on the main looper, for each test's end: a
 * task dropped there would leave Compose's snapshot changes unapplied in the next test.
 */
fun closeHosts() {
    open.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    open.clear()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits for cond, running on the way what other threads posted to the main looper. */
fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); cond() }

fun ComposeTestRule.waitForText(text: String) = waitFor { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
