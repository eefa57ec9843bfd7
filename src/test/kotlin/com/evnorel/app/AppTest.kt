package com.evnorel.app

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

/**
 * Base of the Robolectric tests: the local clock reads 10:00 (the default time zone is set so),
 * and helpers reach the app as its start, MainActivity, joins it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private lateinit var previousZone: TimeZone
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val alarmManager get() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    @Before
    fun fixClockAtTen() {
        previousZone = TimeZone.getDefault()
        val day = 24 * 3_600_000L
        var offset = Math.floorMod(10 * 3_600_000L - System.currentTimeMillis() % day, day)
        if (offset >= day / 2) offset -= day
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "TestTen"))
    }

    @After
    fun restoreZone() = TimeZone.setDefault(previousZone)

    protected fun startMain(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    protected fun webViewOf(activity: MainActivity): WebView =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    protected fun bridgeOf(activity: MainActivity): AndroidBridge =
        shadowOf(webViewOf(activity)).getJavascriptInterface("AndroidBridge") as AndroidBridge

    /** Local time [dayOffset] days from today at [hour]:[minute]. */
    protected fun at(dayOffset: Int, hour: Int, minute: Int): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, dayOffset)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    protected fun todayKey(): String = String.format("%1\$tY-%1\$tm-%1\$td", Calendar.getInstance())

    /** Scheduled alarms whose broadcast goes to [receiver], earliest first. */
    protected fun alarmsFor(receiver: Class<*> = AlarmReminderReceiver::class.java): List<ScheduledAlarm> =
        shadowOf(alarmManager).scheduledAlarms
            .filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }
            .sortedBy { it.triggerAtTime }

    protected fun reminderIdOf(alarm: ScheduledAlarm): String =
        shadowOf(alarm.operation).savedIntent.getStringExtra(AlarmReminderReceiver.EXTRA_REMINDER_ID)!!

    protected fun medicine(id: String, time: String, name: String, disabled: Boolean = false): JSONObject =
        JSONObject().put("id", id).put("time", time).put("name", name).put("dose", "1").put("unit", "片")
            .put("disabled", disabled)

    protected fun record(time: String, name: String, status: String, delayUntil: String? = null): JSONObject =
        JSONObject().put("id", "rec-$name").put("dateKey", todayKey()).put("time", time)
            .put("medicine", "$name 1 片").put("status", status).apply { delayUntil?.let { put("delayUntil", it) } }

    protected fun array(vararg items: JSONObject): String = JSONArray(items.toList()).toString()
}
