/*
 * Checks what MainActivity and the AndroidBridge it exposes to its WebView do under Robolectric:
 * which page loads, what the native status reports, how HH:mm reminders and minute-ahead test
 * reminders become AlarmManager alarms, how the alarm sound picker's result is kept, and which
 * system settings pages open. Each test starts its own activity with startMain() and reaches the
 * bridge through bridgeOf. It then reads the scheduled alarms with alarmsFor(), whose order the
 * assertions treat as sorted by trigger time. Trigger times are compared as at(days ahead, hour,
 * minute) against the test clock.
 */
package com.evnorel.app

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    @Test
    fun startLoadsPageAndBridgeReportsEachOwner() {
        val activity = startMain()
        assertEquals("file:///android_asset/index.html", shadowOf(webViewOf(activity)).lastLoadedUrl)
        val bridge = bridgeOf(activity)
        // One medicine at 14:00, synced under the owner name 服药人, is counted under the taker key
        // as three alarms, one per ring round, while family_self stays at zero.
        bridge.syncMedicineReminders(array(medicine("m1", "14:00", "阿司匹林")), "服药人", null)

        val status = JSONObject(bridge.getNativeStatus())
        // The bridge version string is compared exactly, so changing it in the bridge means
        // changing it here too.
        assertEquals("0.9.0-permission-checklist-ringtone", status.getString("bridgeVersion"))
        val byOwner = status.getJSONObject("byOwner")
        assertEquals(3, byOwner.getJSONObject("taker").getInt("count"))
        assertEquals(0, byOwner.getJSONObject("family_self").getInt("count"))
        assertEquals(3, status.getInt("scheduledCount"))
        // The status field and getScheduledReminderCount() must agree with the per-owner total.
        assertEquals(3, bridge.getScheduledReminderCount())
    }

    @Test
    fun alarmShowIntentOpensTakerHomeAlsoInRunningActivity() {
        val bridge = bridgeOf(startMain())
        bridge.scheduleLocalReminder("08:30", "t", "b")
        // The alarm-clock show intent is what opens when the user taps the upcoming alarm; its
        // saved intent is reused below to reach MainActivity both fresh and already running.
        val show = shadowOf(alarmsFor().single().alarmClockInfo!!.showIntent).savedIntent

        val controller = Robolectric.buildActivity(MainActivity::class.java, show).setup()
        val expected = "file:///android_asset/index.html#/taker/home"
        assertEquals(expected, shadowOf(webViewOf(controller.get())).lastLoadedUrl)

        val running = Robolectric.buildActivity(MainActivity::class.java).setup()
        // newIntent drives the running activity's new-intent path, which must load the same hash
        // route rather than keep the plain page.
        running.newIntent(show)
        assertEquals(expected, shadowOf(webViewOf(running.get())).lastLoadedUrl)
    }

    @Test
    fun scheduleLocalReminderTakesNextHHmmAndRefusesInvalid() {
        val bridge = bridgeOf(startMain())
        val id = bridge.scheduleLocalReminder("08:30", "t", "b")
        // A successful schedule returns a non-empty id, while a refusal returns an empty string,
        // as the 25:00 case below shows.
        assertNotEquals("", id)
        // 10:00 has just passed, so it goes to tomorrow as well; 10:01 stays today.
        bridge.scheduleLocalReminder("10:00", "t", "b")
        bridge.scheduleLocalReminder("10:01", "t", "b")
        // With the clock just past 10:00, 08:30 and 10:00 fall to tomorrow and 10:01 stays today,
        // so in trigger order the id returned for 08:30 belongs to the second alarm.
        assertEquals(listOf(at(0, 10, 1), at(1, 8, 30), at(1, 10, 0)), alarmsFor().map { it.triggerAtTime })
        assertEquals(id, reminderIdOf(alarmsFor()[1]))

        assertEquals("", bridge.scheduleLocalReminder("25:00", "t", "b"))
        // ReminderScheduler.schedule also rejects a time with seconds, and neither refused call
        // adds an alarm, so the count stays at three.
        assertFalse(ReminderScheduler.schedule(app, "x", "07:05:00", "t", "b"))
        assertEquals(3, alarmsFor().size)
    }

    @Test
    fun testReminderIsSetMinutesAhead() {
        val bridge = bridgeOf(startMain())
        val before = System.currentTimeMillis()
        val id = bridge.scheduleTestReminderInMinutes(5)
        val alarm = alarmsFor().single()
        assertEquals(id, reminderIdOf(alarm))
        // Five minutes is 300,000 ms after the time read before scheduling, and the upper bound
        // leaves ten seconds for the call itself.
        assertTrue(alarm.triggerAtTime - before in 300_000L..310_000L)
        // Zero minutes is refused with an empty id and leaves the single alarm in place.
        assertEquals("", bridge.scheduleTestReminderInMinutes(0))
        assertEquals(1, alarmsFor().size)
    }

    @Test
    fun pickedRingtoneBecomesTheReportedSound() {
        val activity = startMain()
        val bridge = bridgeOf(activity)
        // Before any pick, the sound is reported as the system default alarm.
        assertEquals("system_default_alarm", JSONObject(bridge.getAlarmSoundInfo()).getString("source"))

        bridge.openAlarmSoundPicker()
        // The picker is started for a result and limited to alarm ringtones.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)
        assertEquals(RingtoneManager.TYPE_ALARM, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0))

        val picked = Uri.parse("content://media/internal/audio/media/42")
        // Returning RESULT_OK with a picked URI stores the choice, so getAlarmSoundInfo then
        // reports it as user selected, together with its URI.
        shadowOf(activity).receiveResult(
            picker.intent,
            Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked)
        )
        val info = JSONObject(bridge.getAlarmSoundInfo())
        assertEquals("user_selected", info.getString("source"))
        assertEquals(picked.toString(), info.getString("uri"))

        bridge.openAlarmSoundPicker()
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        // Reopening the picker passes the stored choice as the existing URI so it shows as
        // selected; this getParcelableExtra overload needs API 33 or later.
        assertEquals(picked, again.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri::class.java))
    }

    @Test
    fun settingsPagesOpenForThisPackage() {
        val activity = startMain()
        val bridge = bridgeOf(activity)
        val pkg = "package:com.evnorel.app"
        // Each bridge opener is paired with the settings action its started intent must carry.
        val opened = listOf(
            bridge::openNotificationSettings to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            bridge::openFullScreenIntentSettings to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            bridge::openBatterySettings to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            bridge::openExactAlarmSettings to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            bridge::openAndroidAppDetailSettings to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            bridge::openManageOverlayPermission to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        )
        for ((open, action) in opened) {
            // Every opener must report success and start an activity, which is taken off the
            // shadow's queue before the next one is checked.
            assertTrue(open())
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(action, intent.action)
            // Notification settings name the package through an extra, the battery optimization
            // list takes no package at all, and each other page carries a package: data URI.
            when (action) {
                Settings.ACTION_APP_NOTIFICATION_SETTINGS ->
                    assertEquals("com.evnorel.app", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS -> {}
                else -> assertEquals(pkg, intent.dataString)
            }
        }
    }
}
