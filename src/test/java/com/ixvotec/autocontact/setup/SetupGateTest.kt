/*
 * Shows SetupGate wrapped around one Text in a bare ComponentActivity and taps through its
 * checklist. Permission requests are read from the shadow's lastRequestedPermission. Settings
 * screens are read from the action of the next started activity. The content appears either after
 * the four permissions are granted and the activity resumes, or after Continue is tapped. show()
 * runs before each test, so every test starts on the checklist.
 */
package com.ixvotec.autocontact.setup

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ixvotec.autocontact.waitForText
import org.junit.Assert.assertEquals
import org.junit.Before
import com.ixvotec.autocontact.closeHosts
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class SetupGateTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun end() = closeHosts()
    private lateinit var controller: ActivityController<ComponentActivity>
    private val activity get() = controller.get()

    @Before
    fun show() {
        // Set before the activity is built so the gate finds exact alarms not allowed and offers
        // that row.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.setContent { SetupGate { Text("App content") } }
    }

    /**
     * Scrolls first because checklist rows can lie below the visible area.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun nextAction() = shadowOf(activity).nextStartedActivity.action

    @Test
    fun checklistAsksForPermissionsAndOpensSettingsScreens() {
        rule.onNodeWithText("App content").assertDoesNotExist()
        tap("Allow phone and contacts")
        // The phone and contacts row asks for the whole Setup.corePerms list in one request.
        assertEquals(Setup.corePerms, shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        tap("Allow notifications")
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        tap("Allow exact alarms")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nextAction())
        tap("Turn off battery optimisation")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextAction())
        tap("Show me with pictures")
        assertEquals(Intent.ACTION_VIEW, nextAction())
        rule.onNodeWithText("Need help? See the guide with pictures").assertExists()
    }

    @Test
    fun smsRefusedForGoodOpensTheAppSettings() {
        tap("Allow SMS")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.SEND_SMS), request.requestedPermissions.toList())
        // The shadow records the request but never answers it. The denial is fed back by hand,
        // after which the SMS row offers the app settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        tap("Open app settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextAction())
    }

    @Test
    fun requiredPermissionsGrantedElsewhereLetTheAppThroughOnResume() {
        // Grants these four permissions outside the gate. pause and resume then make the gate look
        // again and show the content.
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS,
        )
        controller.pause().resume()
        rule.waitForText("App content")
    }

    @Test
    fun continueLetsTheAppThrough() {
        // Continue lets the content through with no permission granted.
        tap("Continue to the app")
        rule.waitForText("App content")
    }
}
