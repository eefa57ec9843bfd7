/*
 * Handles a fired reminder alarm: it reads the extras and the stored payload JSON, starts ringing
 * through AlarmRingService, then removes the reminder id from each owner's stored schedule list.
 */
package com.evnorel.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AlarmReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Missing extras become empty strings, so a blank id still reaches the notification-id
        // lookup, the payload lookup and the ringing call.
        val reminderId = intent.getStringExtra(EXTRA_REMINDER_ID).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val body = intent.getStringExtra(EXTRA_BODY).orEmpty()
        Log.d(TAG, "Alarm fired id=$reminderId title=$title")

        val notificationId = ReminderScheduler.notificationIdFor(reminderId)
        val payloadJson = ReminderPayloadStore.getJson(context, reminderId)
        Log.d(TAG, "payloadJson present=${!payloadJson.isNullOrBlank()} reminderId=$reminderId len=${payloadJson?.length ?: 0}")

        AlarmRingService.startRinging(context.applicationContext, reminderId, title, body, notificationId, payloadJson)

        // Remove from active schedule (alarm has now fired).
        if (reminderId.isNotBlank()) {
            // Only lists that contain the id are rewritten, and the id is removed from every owner
            // list that holds it.
            for (owner in RemindersStore.OWNERS) {
                val ids = RemindersStore.readIds(context, owner.key)
                if (reminderId in ids) {
                    RemindersStore.writeIds(context, owner.key, ids - reminderId)
                }
            }
        }
    }

    companion object {
        /**
         * These are the extra keys that a scheduled intent must set for this receiver to read
         * them.
         */
        const val EXTRA_REMINDER_ID = "extra_reminder_id"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_BODY = "extra_body"
        private const val TAG = "AlarmReminderReceiver"
    }
}
