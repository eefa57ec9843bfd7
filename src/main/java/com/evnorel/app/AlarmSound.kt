package com.evnorel.app

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri

object AlarmSound {
    /** The system's default alarm sound. */
    fun defaultAlarmUri(): Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)

    /** The sound chosen in the ringtone picker, else the default; a blank choice counts as none. */
    fun currentUri(context: Context): Uri =
        AlarmSoundPreference.getSelectedUriString(context)?.takeIf { it.isNotBlank() }?.let(Uri::parse)
            ?: defaultAlarmUri()
}
