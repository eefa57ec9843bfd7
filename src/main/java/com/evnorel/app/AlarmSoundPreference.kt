/*
 * The alarm sound that the user picked in the system's ringtone picker, as its URI string and
 * display title, in one private SharedPreferences file. Nothing stored means the system default.
 */
package com.evnorel.app

import android.content.Context
import android.content.SharedPreferences

object AlarmSoundPreference {
  private const val PREFS_NAME = "evnorel_alarm_sound"
  private const val KEY_URI = "uri"
  private const val KEY_TITLE = "title"

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  fun getSelectedUriString(context: Context): String? = prefs(context).getString(KEY_URI, null)

  fun getDisplayTitle(context: Context): String? = prefs(context).getString(KEY_TITLE, null)

  fun setSelected(context: Context, uriString: String, title: String?) {
    prefs(context).edit().putString(KEY_URI, uriString).putString(KEY_TITLE, title).apply()
  }
}
