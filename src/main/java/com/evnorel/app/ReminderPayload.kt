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
        /** Null without a payload, which the ring screen treats as a test ring. */
        fun fromJson(json: String?): ReminderPayload? {
            if (json.isNullOrBlank()) return null
            val o = JSONObject(json)
            return ReminderPayload(
                ownerKey = o.getString("ownerKey"),
                medicineId = o.getString("medicineId"),
                planTime = o.getString("planTime"),
                medicineName = o.getString("medicineName"),
                dose = o.getString("dose"),
                round = o.getInt("round"),
                recordId = o.getString("recordId"),
                isDelayedSingle = o.getBoolean("isDelayedSingle")
            )
        }
    }
}
