/*
 * Persists per-owner reminder data in one private SharedPreferences file. Each owner key in OWNERS
 * gets its own medicines JSON, records JSON and scheduled-id set, under keys prefixed
 * "medicines_", "records_" and "ids_". The JSON is stored and returned as opaque strings, and
 * parsing is left to callers.
 */
package com.evnorel.app

import android.content.Context
import android.content.SharedPreferences

object RemindersStore {
  private const val PREFS_NAME = "evnorel_native_reminders"

  data class Owner(
    val key: String,
    val label: String,
  )

  val OWNERS = listOf(
    Owner(key = "taker", label = "服药人"),
    Owner(key = "family_self", label = "家属本人"),
  )

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  private fun medicinesKey(ownerKey: String) = "medicines_$ownerKey"
  private fun recordsKey(ownerKey: String) = "records_$ownerKey"
  private fun idsKey(ownerKey: String) = "ids_$ownerKey"

  fun saveMedicinesJson(context: Context, ownerKey: String, json: String) {
    prefs(context).edit().putString(medicinesKey(ownerKey), json).apply()
  }

  fun saveRecordsJson(context: Context, ownerKey: String, json: String) {
    prefs(context).edit().putString(recordsKey(ownerKey), json).apply()
  }

  /**
   * A missing key, or a null stored value, reads as "[]", so callers always get an empty JSON
   * array rather than null.
   */
  fun readMedicinesJson(context: Context, ownerKey: String): String =
    prefs(context).getString(medicinesKey(ownerKey), "[]") ?: "[]"

  fun readRecordsJson(context: Context, ownerKey: String): String =
    prefs(context).getString(recordsKey(ownerKey), "[]") ?: "[]"

  /**
   * Copies the stored set into a new one, so the result can be kept without aliasing the
   * preferences' internal instance.
   */
  fun readIds(context: Context, ownerKey: String): Set<String> =
    prefs(context).getStringSet(idsKey(ownerKey), emptySet())?.toSet().orEmpty()

  fun writeIds(context: Context, ownerKey: String, ids: Set<String>) {
    // apply writes asynchronously, and a read right after it in the same process already sees the
    // new set.
    prefs(context).edit().putStringSet(idsKey(ownerKey), ids).apply()
  }

  /**
   * Only owners listed in OWNERS are counted.
   */
  fun totalScheduledCount(context: Context): Int =
    OWNERS.sumOf { readIds(context, it.key).size }

  data class OwnerIdSnapshot(
    val label: String,
    val ids: Set<String>,
  )

  fun snapshotById(context: Context): Map<String, OwnerIdSnapshot> =
    OWNERS.associate { owner ->
      owner.key to OwnerIdSnapshot(
        label = owner.label,
        ids = readIds(context, owner.key),
      )
    }
}
