package com.evnorel.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Restores every owner's stored reminders shortly after each local midnight, and after a reboot
 * (BOOT_COMPLETED), since alarms do not survive one. RemindersSync.restoreAll sets the next run.
 */
class DayRolloverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive action=${intent.action}")
        RemindersSync.restoreAll(context)
    }

    companion object {
        private const val TAG = "DayRolloverReceiver"
        private const val REQUEST_CODE = 0
        private const val RUN_AT = "00:01"

        /** Sets one alarm shortly after the next local midnight; each call replaces the last. */
        fun scheduleNext(context: Context) {
            val triggerAt = RemindersSync.millisTomorrowAtPlanTime(RUN_AT)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                Intent(context, DayRolloverReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            Log.d(TAG, "next rollover at=$triggerAt")
        }
    }
}
