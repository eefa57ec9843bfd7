package com.evnorel.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

/** POST_NOTIFICATIONS, which needs a runtime request from Android 13 (API 33). */
object PermissionGuide {
    private const val REQUEST_POST_NOTIFICATIONS = 1001

    /** "GRANTED", "DENIED", or "NOT_REQUIRED" below API 33. */
    fun postNotificationStatus(activity: Activity): String = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> "NOT_REQUIRED"
        activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED -> "GRANTED"
        else -> "DENIED"
    }

    fun requestPostNotifications(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        activity.requestPermissions(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_POST_NOTIFICATIONS
        )
    }
}
