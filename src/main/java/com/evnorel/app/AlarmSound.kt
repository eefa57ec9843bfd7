package com.evnorel.app

import android.media.RingtoneManager
import android.net.Uri

object AlarmSound {
    /** The system's default alarm sound. */
    fun defaultAlarmUri(): Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
}
