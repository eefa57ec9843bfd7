package com.evnorel.app

import org.json.JSONObject

/**
 * What one scheduled reminder is about. RemindersSync builds it, ReminderPayloadStore keeps its
 * JSON under the reminder id, and AlarmReminderReceiver hands that JSON on to AlarmRingService and
 * RingAlarmActivity, which reads it back with [fromJson].
 */
data class ReminderPayload(
    val ownerKey: String,
    val medicineId: String,
    val planTime: String,
    val medicineName: String,
    val dose: String,
    val round: Int,
    val recordId: String,
    val isDelayedSingle: Boolean
) {
    fun toJson(): String = JSONObject().apply {
        put("ownerKey", ownerKey)
        put("medicineId", medicineId)
        put("planTime", planTime)
        put("medicineName", medicineName)
        put("dose", dose)
        put("round", round)
        put("recordId", recordId)
        put("isDelayedSingle", isDelayedSingle)
    }.toString()

    companion object {
        /** Null for a missing or unreadable payload, which the ring screen treats as a test ring. */
        fun fromJson(json: String?): ReminderPayload? {
            if (json.isNullOrBlank()) return null
            return try {
                val o = JSONObject(json)
                ReminderPayload(
                    ownerKey = o.getString("ownerKey"),
                    medicineId = o.optString("medicineId"),
                    planTime = o.optString("planTime"),
                    medicineName = o.optString("medicineName"),
                    dose = o.optString("dose"),
                    round = o.optInt("round", 1),
                    recordId = o.optString("recordId"),
                    isDelayedSingle = o.optBoolean("isDelayedSingle", false)
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
