/*
 * Turns a reminder into an exact system alarm clock and removes it again. An HH:mm string is
 * resolved by parseTimeToNextEpochMillis to the next future instant. scheduleAtEpoch then gives
 * AlarmManager a broadcast to AlarmReminderReceiver that carries the id, title and body.
 * notificationIdFor hashes the reminder id into one integer, used both as the broadcast request
 * code and as the notification id. That lets cancel rebuild a matching PendingIntent and clear the
 * notification from the id alone.
 */
package com.evnorel.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 调度底层：把提醒真正交给 AlarmManager。
 * [schedule] 为静态入口，按 HH:mm 委托给 [scheduleByHHmm]，
 * 最终由核心方法 [scheduleAtEpoch] 设置闹钟。
 */
object ReminderScheduler {
    private const val TAG = "ReminderScheduler"

    fun makeReminderId(time: String, title: String, body: String): String {
        val raw = "$time\u0001$title\u0001$body"
        return "r_${raw.hashCode() and 0x7fff_ffff}"
    }

    /**
     * Uses the same sign-clearing mask, so the result is always in 0..Int.MAX_VALUE. The same id
     * always maps to the same integer, which lets schedule and cancel agree.
     */
    fun notificationIdFor(reminderId: String): Int = reminderId.hashCode() and 0x7fff_ffff

    /** 解析 HH:mm：若当天已过该时刻则排到次日。 */
    fun parseTimeToNextEpochMillis(time: String): Long? {
        // Accepts only exactly two colon-separated integer parts. "7:5" parses, while "07:05:00",
        // "ab:10" and "24:00" return null.
        val parts = time.trim().split(':')
        if (parts.size != 2) return null
        val hh = parts[0].toIntOrNull() ?: return null
        val mm = parts[1].toIntOrNull() ?: return null
        if (hh !in 0..23 || mm !in 0..59) return null

        // Seconds and milliseconds are zeroed, so the target is the exact minute on today's date.
        val target = Calendar.getInstance(Locale.getDefault()).apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.HOUR_OF_DAY, hh)
            set(Calendar.MINUTE, mm)
        }
        // "<=" pushes a time that equals or precedes now to tomorrow. At 09:30:15, "09:30" becomes
        // 09:30:00 <= now, so it moves to the next day, and "10:00" stays today.
        if (target.timeInMillis <= System.currentTimeMillis()) {
            target.add(Calendar.DAY_OF_MONTH, 1)
        }
        return target.timeInMillis
    }

    /** static 入口：`(context, id, time, title, body)`，按 HH:mm 委托 [scheduleByHHmm]。 */
    @JvmStatic
    fun schedule(
        context: Context,
        reminderId: String,
        time: String,
        title: String,
        body: String
    ): Boolean = scheduleByHHmm(context, reminderId, time, title, body)

    fun scheduleByHHmm(
        context: Context,
        reminderId: String,
        time: String,
        title: String,
        body: String
    ): Boolean {
        // An unparsable time schedules nothing and reports false.
        val triggerAt = parseTimeToNextEpochMillis(time) ?: run {
            Log.w(TAG, "Invalid HH:mm: $time")
            return false
        }
        return scheduleAtEpoch(context, reminderId, triggerAt, title, body)
    }

    fun scheduleAtEpoch(
        context: Context,
        reminderId: String,
        triggerAtMillis: Long,
        title: String,
        body: String
    ): Boolean {
        // Makes sure the notification channel exists before an alarm can fire.
        NotificationHelper.ensureChannel(context)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReminderReceiver::class.java).apply {
            putExtra(AlarmReminderReceiver.EXTRA_REMINDER_ID, reminderId)
            putExtra(AlarmReminderReceiver.EXTRA_TITLE, title)
            putExtra(AlarmReminderReceiver.EXTRA_BODY, body)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id is scheduled again.
        // setAlarmClock then replaces the earlier alarm, because the PendingIntent is equal.
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            notificationIdFor(reminderId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // setAlarmClock 的 showIntent：点击系统闹钟信息时打开 app 的服药人首页。
        val showIntent = PendingIntent.getActivity(
            context,
            notificationIdFor(reminderId) + 1,  // 与 pendingIntent 的 requestCode 不同
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("evnorel_route", "/taker/home")
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val clockInfo = AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent)

        try {
            // setAlarmClock fires exactly, even in idle modes, and shows the alarm in system UI. A
            // SecurityException from missing exact-alarm permission becomes a false return.
            alarmManager.setAlarmClock(clockInfo, pendingIntent)
        } catch (e: SecurityException) {
            Log.w(TAG, "schedule denied (SecurityException) id=$reminderId: ${e.message}")
            return false
        }

        Log.d(TAG, "Scheduled id=$reminderId at=${formatEpoch(triggerAtMillis)} title=$title")
        return true
    }

    fun cancel(context: Context, reminderId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The intent carries no extras, but PendingIntent matching ignores extras. The same
        // component and request code therefore retrieve the scheduled broadcast.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            notificationIdFor(reminderId),
            Intent(context, AlarmReminderReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent itself as well keeps a later getBroadcast from reusing the
        // old one.
        pendingIntent.cancel()
        // 取消提醒时一并清掉持久化载荷
        ReminderPayloadStore.remove(context, reminderId)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes an already posted notification, because it shares this id.
        nm.cancel(notificationIdFor(reminderId))
        Log.d(TAG, "Cancelled id=$reminderId")
    }

    fun canScheduleExactAlarms(context: Context): Boolean {
        // Before Android 12 no exact-alarm permission exists, so this is always true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return alarmManager.canScheduleExactAlarms()
    }

    private fun formatEpoch(ms: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(ms))
    }
}
