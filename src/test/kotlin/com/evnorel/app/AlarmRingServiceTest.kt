package com.evnorel.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Vibrator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class AlarmRingServiceTest : AppTest() {
    private val players = mutableListOf<MediaPlayer>()
    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val vibrator get() = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)

    @Before
    fun recordPlayers() {
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        registerSound(AlarmSound.defaultAlarmUri())
    }

    private fun registerSound(uri: Uri) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(30_000, 0))

    /** Runs the service with the intent that was last started, as the system would. */
    private fun runStartedService(controller: ServiceController<AlarmRingService>? = null): ServiceController<AlarmRingService> {
        val intent = shadowOf(app).nextStartedService
        assertEquals(AlarmRingService::class.java.name, intent.component!!.className)
        return (controller ?: Robolectric.buildService(AlarmRingService::class.java, intent).create())
            .withIntent(intent).startCommand(0, 1)
    }

    private fun assertSilent(notificationId: Int) {
        assertTrue(players.none { it.isPlaying })
        assertTrue(vibrator.isCancelled)
        assertNull(notificationManager.activeNotifications.find { it.id == notificationId })
    }

    @Test
    fun firedAlarmRingsWithFullScreenNotificationSoundAndVibration() {
        bridgeOf(startMain()).syncMedicineReminders(array(medicine("m1", "14:00", "阿司匹林")), "服药人", null)
        val alarm = alarmsFor().first()
        val id = reminderIdOf(alarm)
        shadowOf(alarmManager).fireAlarm(alarm)
        ShadowLooper.idleMainLooper()
        runStartedService()

        val notification = shadowOf(notificationManager).getNotification(ReminderScheduler.notificationIdFor(id))
        assertEquals(Notification.CATEGORY_ALARM, notification.category)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel(notification.channelId).importance)
        val ringScreen = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(RingAlarmActivity::class.java.name, ringScreen.component!!.className)
        assertEquals(ReminderPayloadStore.getJson(app, id), ringScreen.getStringExtra("extra_payload_json"))

        val player = players.single()
        assertTrue(player.isPlaying)
        assertTrue(player.isLooping)
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).audioAttributes.usage)
        assertEquals(AlarmSound.defaultAlarmUri(), shadowOf(player).sourceUri)
        assertTrue(vibrator.isVibrating)
        assertEquals(0, vibrator.repeat)
    }

    @Test
    fun stopActionStopCurrentRingAndANewRingEachSilenceThePrevious() {
        val bridge = bridgeOf(startMain())
        bridge.startTestRing()
        val controller = runStartedService()
        val first = shadowOf(notificationManager).getNotification(91001)
        assertTrue(first.extras.getString(Notification.EXTRA_TITLE)!!.endsWith("提醒测试"))

        // A second ring replaces the first one.
        AlarmRingService.startRinging(app, "other", "", "", 5, null)
        runStartedService(controller)
        assertFalse(players[0].isPlaying)
        assertTrue(players[1].isPlaying)
        assertNull(notificationManager.activeNotifications.find { it.id == 91001 })
        val second = shadowOf(notificationManager).getNotification(5)
        assertEquals(app.getString(R.string.ring_main_default), second.extras.getString(Notification.EXTRA_TITLE))

        val stop = second.actions.single { it.title == app.getString(R.string.ring_notif_stop_action) }
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        assertSilent(5)

        bridge.startTestRing()
        val again = runStartedService()
        assertTrue(bridge.stopCurrentRing())
        assertEquals(AlarmRingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        again.destroy()
        assertSilent(91001)
    }

    @Test
    fun chosenSoundIsWhatPlays() {
        val chosen = Uri.parse("content://media/internal/audio/media/7")
        registerSound(chosen)
        AlarmSoundPreference.setSelected(app, chosen.toString(), "Chime")
        AlarmRingService.startRinging(app, "r", "t", "b", 3, null)
        runStartedService()
        assertEquals(chosen, shadowOf(players.single()).sourceUri)
    }

    @Test
    fun notificationPermissionIsAskedOnceWhenDeniedAndReportedWhenGranted() {
        val activity = startMain()
        val bridge = bridgeOf(activity)
        assertEquals("DENIED", bridge.checkReminderPermission())
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val requestsBefore = shadowOf(activity).lastRequestedPermission
        assertEquals("GRANTED", bridge.checkReminderPermission())
        assertTrue(requestsBefore === shadowOf(activity).lastRequestedPermission)
        assertEquals("GRANTED", JSONObject(bridge.getNativeStatus()).getString("notification"))
    }

    @Test
    fun nativeStatusReportsTheSystemsExactAlarmAndFullScreenAnswers() {
        val bridge = bridgeOf(startMain())
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val granted = JSONObject(bridge.getNativeStatus())
        assertEquals("GRANTED", granted.getString("exactAlarm"))
        val fullScreen = if (notificationManager.canUseFullScreenIntent()) "GRANTED" else "DENIED"
        assertEquals(fullScreen, granted.getString("fullScreenIntent"))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals("DENIED", JSONObject(bridge.getNativeStatus()).getString("exactAlarm"))
    }
}
