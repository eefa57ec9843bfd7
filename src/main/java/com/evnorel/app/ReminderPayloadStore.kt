/*
 * Keeps each scheduled reminder's payload JSON under its reminder id, in its own private
 * SharedPreferences file, so that a fired alarm can hand it on to the ringing and the ring screen.
 */
package com.evnorel.app

import android.content.Context
import android.content.SharedPreferences

object ReminderPayloadStore {
  private const val PREFS_NAME = "evnorel_reminder_payloads"

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  fun put(context: Context, reminderId: String, payload: ReminderPayload) {
    prefs(context).edit().putString(reminderId, payload.toJson()).apply()
  }

  fun getJson(context: Context, reminderId: String): String? =
    prefs(context).getString(reminderId, null)

  fun remove(context: Context, reminderId: String) {
    prefs(context).edit().remove(reminderId).apply()
  }
}
