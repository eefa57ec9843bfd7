/*
 * Exposes native Android features to JavaScript running in a WebView: notification permission
 * checks, local alarm scheduling, syncing medicine reminders, a combined status report, shortcuts
 * to system settings pages, ringtone selection and stopping the current ring. JavascriptInterface
 * methods are called off the UI thread, so toasts, permission requests and activity launches are
 * posted through activity.runOnUiThread, while each return value is computed and returned at once.
 * Scheduling and storage are handed to ReminderScheduler, RemindersSync and RemindersStore.
 * Cancelling a reminder both cancels the alarm and removes its id from every owner's stored list,
 * which keeps getNativeStatus counts in step.
 */
package com.evnorel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast

import org.json.JSONObject

/**
 * WebView -> Android 原生能力桥接。
 *
 * 各 @JavascriptInterface 方法均输出 Log 日志（Logcat 搜 AndroidBridge）。
 */
class AndroidBridge(private val activity: Activity) {

    companion object {
        private const val TAG = "AndroidBridge"
        /**
         * Reported as bridgeVersion by getNativeStatus, so the page can tell which bridge it is
         * talking to.
         */
        const val BRIDGE_VERSION = "0.9.0-permission-checklist-ringtone"
    }

    // ========== 通知 / 提醒权限 ==========

    /** 返回通知权限状态；为 DENIED 时顺便发起权限申请 */
    @JavascriptInterface
    fun checkReminderPermission(): String {
        // The status string goes back to the page unchanged; only the value "DENIED" triggers a
        // permission request.
        val status = PermissionGuide.postNotificationStatus(activity)
        Log.d(TAG, "checkReminderPermission -> $status")
        if (status == "DENIED") {
            // The request is posted and not awaited, so the returned status is still the state
            // from before the user answers the system dialog.
            activity.runOnUiThread { PermissionGuide.requestPostNotifications(activity) }
        }
        return status
    }

    /**
     * 发起一次「闹钟式长响提醒」测试，
     * 用来确认“通知 + RingAlarmActivity + 闹钟循环声”是否都能用。
     */
    @JavascriptInterface
    fun startTestRing(): String {
        val status = PermissionGuide.postNotificationStatus(activity)
        val title = "服了么提醒测试"
        val body = "这是一次闹钟式长响测试。点击停止提醒可结束。"
        // The current-millis suffix gives each test ring its own id, so repeated tests never share
        // a reminderId.
        val reminderId = "manual_perm_ring_" + System.currentTimeMillis()

        // Ringing starts before the activity launch, so if RingAlarmActivity fails to start
        // (caught below) the notification and sound keep going. The same notificationId 91001 is
        // passed to both calls.
        activity.runOnUiThread {
            // 先用服务发通知并开始响铃 + 震动
            AlarmRingService.startRinging(
                context = activity.applicationContext,
                reminderId = reminderId,
                title = title,
                body = body,
                notificationId = 91001,
                payloadJson = null
            )
            // 再尝试拉起 RingAlarmActivity；失败只提示，不影响通知和响铃
            try {
                activity.startActivity(
                    RingAlarmActivity.startIntent(
                        activity = activity,
                        reminderId = reminderId,
                        title = title,
                        body = body,
                        notificationId = 91001
                    )
                )
                Toast.makeText(
                    activity,
                    "已发起试响（闹钟声+震动）。响铃页仅显示「停止试响」，不写用药记录。",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                Log.w(TAG, "startTestRing RingAlarmActivity failed: ${e.message}")
                Toast.makeText(
                    activity,
                    "已发通知；响铃页未拉起：${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        Log.d(TAG, "startTestRing notif+ring reminderId=$reminderId notifStatus=$status")
        // The notification status is returned rather than a success flag, because the ringing work
        // runs later on the UI thread, after this method has returned.
        return status
    }

    // ========== 本地闹钟调度 ==========

    @JavascriptInterface
    fun scheduleLocalReminder(time: String, title: String, body: String): String {
        // The id is built from the time, title and body before scheduling, so it can be returned
        // to the page and later passed to cancelReminder.
        val reminderId = ReminderScheduler.makeReminderId(time, title, body)
        val ok = ReminderScheduler.scheduleByHHmm(
            activity.applicationContext,
            reminderId,
            time,
            title,
            body
        )
        activity.runOnUiThread {
            val msg = if (ok) "已调度本地闹钟: $reminderId @ $time" else "时间格式无效，需 HH:mm"
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
        Log.d(TAG, "scheduleLocalReminder id=$reminderId ok=$ok time=$time")
        // An empty string tells the page that scheduling failed. The toast above blames an invalid
        // HH:mm time whenever ok is false.
        return if (ok) reminderId else ""
    }

    // ========== 用药提醒注册 ==========

    /**
     * 供页面每次状态变化后调用。
     * ownerLabel 含“家属”时写入 family_self，否则写入 taker。
     * recordsJson 为空时按 "[]" 处理。
     */
    @JavascriptInterface
    fun syncMedicineReminders(
        medicinesJson: String,
        ownerLabel: String,
        recordsJson: String?
    ): String {
        val owner = ownerKeyFromLabel(ownerLabel)
        // A null, empty or whitespace-only recordsJson becomes "[]". For example, "  " trims to
        // "", takeIf yields null, and the elvis operator supplies "[]".
        val records = recordsJson?.trim()?.takeIf { it.isNotEmpty() } ?: "[]"
        Log.d(
            TAG,
            "syncMedicineReminders requested owner=$ownerLabel(key=$owner) " +
                "jsonLength=${medicinesJson.length} recordsLength=${records.length}"
        )

        // 若尚无 POST_NOTIFICATIONS，顺便引导申请
        if (PermissionGuide.postNotificationStatus(activity) == "DENIED") {
            activity.runOnUiThread { PermissionGuide.requestPostNotifications(activity) }
        }

        // Parsing, scheduling and storing for this owner all happen in RemindersSync; this method
        // only passes the inputs along and echoes the resulting counts.
        val result = RemindersSync.applyForOwner(
            context = activity.applicationContext,
            ownerKey = owner,
            ownerLabel = ownerLabel,
            medicinesJson = medicinesJson,
            recordsJson = records,
            persistJson = true
        )

        return JSONObject().apply {
            put("owner", owner)
            put("ownerLabel", ownerLabel)
            put("total", result.totalParsed)
            put("active", result.activeCount)
            put("scheduled", result.scheduledCount)
            // The ids go out as one comma-joined string, not a JSON array. For example, ids a and
            // b become "a,b".
            put("ids", result.ids.joinToString(","))
        }.toString()
    }

    @JavascriptInterface
    fun cancelReminder(id: String) {
        // Blank ids return early, with no alarm cancelled and no stored list touched.
        if (id.isBlank()) return
        ReminderScheduler.cancel(activity.applicationContext, id)
        // 同步从所有 owner 的清单里移除
        for (owner in RemindersStore.OWNERS) {
            // Each owner's list is read and written back only when it holds the id, so owners that
            // do not have the id are left unwritten.
            val ids = RemindersStore.readIds(activity.applicationContext, owner.key)
            if (ids.contains(id)) {
                RemindersStore.writeIds(activity.applicationContext, owner.key, ids - id)
            }
        }
        Log.d(TAG, "cancelReminder id=$id")
    }

    // ========== 综合状态（自测入口核心）==========

    /**
     * 返回 JSON：
     * {
     *   bridgeVersion, notification, exactAlarm, fullScreenIntent,
     *   scheduledCount,
     *   byOwner: {
     *     <ownerKey>: { label, count, ids: "a,b" }
     *   },
     *   sdkInt, packageName
     * }
     */
    @JavascriptInterface
    fun getNativeStatus(): String {
        val notif = PermissionGuide.postNotificationStatus(activity)
        // The exact-alarm permission only exists from Android 12 (S). Below that, NOT_REQUIRED is
        // reported without asking ReminderScheduler.
        val exact = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> "NOT_REQUIRED"
            ReminderScheduler.canScheduleExactAlarms(activity) -> "GRANTED"
            else -> "DENIED"
        }
        val fullScreen = when {
            // The full-screen intent permission is checked only from Android 14
            // (UPSIDE_DOWN_CAKE). Older versions report NOT_REQUIRED.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> "NOT_REQUIRED"
            NotificationHelper.canUseFullScreenIntent(activity) -> "GRANTED"
            else -> "DENIED"
        }
        val snapshot = RemindersStore.snapshotById(activity.applicationContext)
        // The total is the sum of id list sizes across owners. For example, taker with 3 ids and
        // family_self with 2 gives 5.
        val total = snapshot.values.sumOf { it.ids.size }
        val byOwnerJson = JSONObject()
        snapshot.forEach { (key, info) ->
            byOwnerJson.put(
                key,
                JSONObject().apply {
                    put("label", info.label)
                    put("count", info.ids.size)
                    put("ids", info.ids.joinToString(","))
                }
            )
        }

        val json = JSONObject().apply {
            put("bridgeVersion", BRIDGE_VERSION)
            put("notification", notif)
            put("exactAlarm", exact)            // GRANTED / DENIED / NOT_REQUIRED
            put("fullScreenIntent", fullScreen) // GRANTED / DENIED / NOT_REQUIRED（Android 14+）
            put("scheduledCount", total)        // 全 owner 本地闹钟总数
            put("byOwner", byOwnerJson)
            put("sdkInt", Build.VERSION.SDK_INT)
            put("packageName", activity.packageName)
        }
        Log.d(TAG, "getNativeStatus -> $json")
        return json.toString()
    }

    // ========== 系统设置页 Intent ==========

    @JavascriptInterface
    fun openNotificationSettings(): Boolean {
        return startSafely("openNotificationSettings") {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                // EXTRA_APP_PACKAGE points the notification settings screen at this app. NEW_TASK
                // is added to every settings intent here.
                putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    @JavascriptInterface
    fun openFullScreenIntentSettings(): Boolean {
        // Below Android 14 there is no separate full-screen intent screen, so the call falls back
        // to the app's notification settings.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startSafely("openFullScreenIntentSettings") {
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                    data = Uri.parse("package:${activity.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
        } else {
            openNotificationSettings()
        }
    }

    @JavascriptInterface
    fun openBatterySettings(): Boolean {
        return startSafely("openBatterySettings") {
            // This opens the general battery optimization list, not a page for this app alone.
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    @JavascriptInterface
    fun openExactAlarmSettings(): Boolean {
        // Below Android 12 nothing is launched: a toast is shown and false is returned, so the
        // page can tell this apart from a launched screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Log.d(TAG, "openExactAlarmSettings: SDK<S, skipped")
            activity.runOnUiThread {
                Toast.makeText(activity, "当前系统无需精确闹钟设置", Toast.LENGTH_SHORT).show()
            }
            return false
        }
        return startSafely("openExactAlarmSettings") {
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                data = Uri.parse("package:${activity.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    // ========== 自测专用：N 分钟后本地闹钟 ==========

    @JavascriptInterface
    fun scheduleTestReminderInMinutes(minutes: Int): String {
        // Zero or negative minutes return "" without scheduling anything.
        if (minutes <= 0) return ""
        // The 60_000L literal makes the product a Long, so large minute counts do not overflow
        // Int. For example, 5 minutes adds 300000 ms.
        val triggerAtEpochMs = System.currentTimeMillis() + minutes * 60_000L
        val title = "服了么提醒测试（${minutes}分钟）"
        val body = "这是一条 $minutes 分钟后的本地通知测试，可在 logcat 看到 reminderId。"
        // The time argument includes the trigger epoch, so two tests with the same minutes still
        // get different ids.
        val reminderId = ReminderScheduler.makeReminderId(
            time = "test_${minutes}_$triggerAtEpochMs",
            title = title,
            body = body
        )
        val ok = ReminderScheduler.scheduleAtEpoch(
            activity.applicationContext,
            reminderId,
            triggerAtEpochMs,
            title,
            body
        )
        activity.runOnUiThread {
            val msg = if (ok) "已调度 $minutes 分钟后测试提醒：$reminderId" else "调度测试提醒失败"
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
        Log.d(TAG, "scheduleTestReminderInMinutes minutes=$minutes id=$reminderId ok=$ok triggerAt=$triggerAtEpochMs")
        return if (ok) reminderId else ""
    }

    @JavascriptInterface
    fun getScheduledReminderCount(): Int {
        // The count comes straight from RemindersStore, not from the alarm system.
        val count = RemindersStore.totalScheduledCount(activity.applicationContext)
        Log.d(TAG, "getScheduledReminderCount -> $count")
        return count
    }

    // ========== 闹钟铃声接口 ==========

    /**
     * 返回 JSON：当前响铃声来源、展示标题、uri。
     */
    @JavascriptInterface
    fun getAlarmSoundInfo(): String {
        val ctx = activity.applicationContext
        val defaultUri = AlarmSound.defaultAlarmUri()
        val selectedUriStr = AlarmSoundPreference.getSelectedUriString(ctx)
        val info = JSONObject()
        // A non-blank stored uri takes priority, and a missing title falls back to a generic
        // label. Otherwise the system default alarm uri is reported.
        if (!selectedUriStr.isNullOrBlank()) {
            val title = AlarmSoundPreference.getDisplayTitle(ctx) ?: "已选铃声"
            info.put("source", "user_selected")
            info.put("displayTitle", title)
            info.put("uri", selectedUriStr)
        } else {
            info.put("source", "system_default_alarm")
            info.put("displayTitle", "系统默认闹钟铃声")
            info.put("uri", defaultUri.toString())
        }
        // This flag is set to true unconditionally, whichever branch was taken above.
        info.put("pickerAvailable", true)
        info.put("note", "使用 openAlarmSoundPicker 可更换")
        Log.d(TAG, "getAlarmSoundInfo -> $info")
        return info.toString()
    }

    /**
     * 打开系统铃声选择器。
     * 返回 JSON：{"ok":true,"message":"..."}
     */
    @JavascriptInterface
    fun openAlarmSoundPicker(): String {
        // 在 UI 线程发起 picker，这里不等待结果直接返回
        activity.runOnUiThread {
            // Only a MainActivity host can launch the picker. Any other Activity gets a toast
            // instead. This block runs after the response below has already been returned, so
            // ok:true only means the request was posted.
            val host = activity as? MainActivity
            if (host != null) {
                host.launchRingtonePicker()
            } else {
                Toast.makeText(activity, "无法打开铃声选择器", Toast.LENGTH_SHORT).show()
            }
        }
        val resp = JSONObject().apply {
            put("ok", true)
            put("message", "已打开系统铃声选择器；选择后返回本页将自动刷新")
        }
        return resp.toString()
    }

    // ========== WebView 辅助设置入口 ==========

    /**
     * 打开本 App 的系统应用详情页（通知/电池/后台弹出/其他权限入口）。
     * action: Settings.ACTION_APPLICATION_DETAILS_SETTINGS
     */
    @JavascriptInterface
    fun openAndroidAppDetailSettings(): Boolean {
        return startSafely("openAndroidAppDetailSettings") {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", activity.packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    /**
     * 打开「显示在其他应用上层」权限页（后台弹出/悬浮窗类入口）。
     * action: ACTION_MANAGE_OVERLAY_PERMISSION, data: package:<pkg>
     */
    @JavascriptInterface
    fun openManageOverlayPermission(): Boolean {
        return startSafely("openManageOverlayPermission") {
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${activity.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * 停止当前提醒响铃（铃声/震动），交由 AlarmRingService 处理。
     */
    @JavascriptInterface
    fun stopCurrentRing(): Boolean {
        Log.d(TAG, "stopCurrentRing requested")
        // Any exception from stopRinging is logged and turned into false, so the page gets a
        // boolean instead of an error.
        return try {
            AlarmRingService.stopRinging(activity.applicationContext)
            Log.d(TAG, "stopCurrentRing result=true")
            true
        } catch (e: Exception) {
            Log.w(TAG, "stopCurrentRing result=false err=${e.message}")
            false
        }
    }

    // ========== owner 映射 / 内部工具 ==========

    /** 把 JS 侧传入的“谁在吃药”标签映射为存储 key */
    private fun ownerKeyFromLabel(ownerLabel: String): String {
        // Any label containing "家属" maps to family_self. Every other label, including an empty
        // one, maps to taker.
        return when {
            ownerLabel.contains("家属") -> "family_self"
            else -> "taker"
        }
    }

    /**
     * There are two failure paths. The outer catch covers building the intent and returns false.
     * The inner catch covers startActivity on the UI thread, which runs after true has already
     * been returned, so those failures show up only as a log line and a toast.
     */
    private fun startSafely(tag: String, build: () -> Intent): Boolean {
        return try {
            val intent = build()
            activity.runOnUiThread {
                try {
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    Log.w(TAG, "$tag startActivity failed: ${e.message}")
                    Toast.makeText(activity, "无法打开系统设置：${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
            Log.d(TAG, "$tag dispatched")
            true
        } catch (e: Exception) {
            Log.w(TAG, "$tag failed: ${e.message}")
            false
        }
    }
}
