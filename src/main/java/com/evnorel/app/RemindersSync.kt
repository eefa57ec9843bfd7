/*
 * Rebuilds one owner's medicine alarms from a medicines JSON array and that owner's records JSON.
 * It cancels the alarm IDs stored for the owner, schedules new ones and saves the new IDs back.
 * Each eligible medicine gets either up to three rounds ten minutes apart or one alarm at the
 * record's delay time, chosen by today's matching record. Every scheduled alarm has its payload
 * saved under the same ID that goes into the stored list, so the next sync can cancel it. A single
 * current time taken at the start drives all date and round decisions in a sync, and each sync
 * ends by asking the day-rollover receiver to schedule its next run.
 */
package com.evnorel.app

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 按 owner 归属同步提醒：
 * 1. 按旧 ID 清单批量取消；
 * 2. 为每个启用的药物设三次提醒（0/10/20 分钟），今日已确认的从明天起排；
 * 3. 记录带 delayUntil 时改排一条延后提醒（已过期或无法解析则从明天起排三次）；
 * 4. 将新 ID 清单写回 RemindersStore。
 */
object RemindersSync {
    private const val TAG = "RemindersSync"
    /**
     * Formats in the default locale as read when the object is first loaded; only the delayed
     * single reminder uses it, to render its trigger time.
     */
    private val FORMAT_HHmm = SimpleDateFormat("HH:mm", Locale.getDefault())
    /** 相邻两次提醒间隔（分钟） */
    private const val ROUND_MINUTES = 10

    /**
     * scheduledCount is always ids.size; on unparsable medicines JSON both come from the
     * previously stored IDs, and totalParsed and activeCount are zero.
     */
    data class Result(
        val ownerKey: String,
        val ownerLabel: String,
        val totalParsed: Int,
        val activeCount: Int,
        val scheduledCount: Int,
        val ids: Set<String>
    )

    /**
     * 解析 medicinesJson，取消旧提醒后按 owner 重新设定三次提醒。
     * persistJson 为 true 时同时保存原始 medicines / records JSON。
     */
    fun applyForOwner(
        context: Context,
        ownerKey: String,
        ownerLabel: String,
        medicinesJson: String,
        recordsJson: String,
        persistJson: Boolean
    ): Result {
        /**
         * Read before parsing, so the unparsable-medicines path can return these IDs without
         * cancelling them.
         */
        val prevIds = RemindersStore.readIds(context, ownerKey)

        // 1) 解析 records（失败时为空数组），用于判断今日状态
        val records = parseRecordsArray(recordsJson)

        val nextIds = mutableSetOf<String>()
        var total = 0
        var active = 0

        /**
         * Taken once, so today's key, the base times, the delay comparison and the past-round
         * skipping all agree, even if the loop runs across midnight.
         */
        val now = System.currentTimeMillis()
        val todayKey = localDateKeyForMillis(now)

        // 无法解析 medicines 时：保留旧提醒（不取消），直接返回
        val medicines = try {
            JSONArray(medicinesJson)
        } catch (e: Exception) {
            Log.w(TAG, "owner=$ownerKey invalid medicines JSON, keep previous alarms: ${e.message}")
            // Returns before any cancel, so existing alarms keep firing and the stored ID list is
            // left as it was.
            return Result(ownerKey, ownerLabel, total, active, prevIds.size, prevIds)
        }

        /**
         * Every old ID is cancelled before any new alarm is made. An ID that is not rebuilt below
         * therefore stops firing and drops out of the stored list.
         */
        prevIds.forEach { ReminderScheduler.cancel(context, it) }
        Log.d(TAG, "owner=$ownerKey cancelled previous=${prevIds.size}")

        /**
         * An exception mid-loop ends scheduling early. Alarms made before it stay in nextIds and
         * are still written below; the old ones are already cancelled.
         */
        try {
            for (i in 0 until medicines.length()) {
                // Entries that are not JSON objects are skipped without counting toward
                // totalParsed.
                val med = medicines.optJSONObject(i) ?: continue
                total++
                if (med.optBoolean("disabled", false)) continue

                val timeHHmm = med.optString("time")
                val medId = med.optString("id")
                val name = med.optString("name")
                val dose = med.optString("dose")
                val unit = med.optString("unit")
                // Medicines missing a time, name or id count in totalParsed but not in
                // activeCount, and get no alarms.
                if (timeHHmm.isBlank() || name.isBlank() || medId.isBlank()) continue
                active++

                val todayRecord = findRecordForMedicine(records, timeHHmm, name, todayKey)
                val status = todayRecord?.optString("status") ?: ""
                // A missing record gives an empty status, which takes the normal branch, as does
                // any status other than "taken" or "delayed".
                val todayConfirmed = status == "taken"

                if (todayConfirmed) {
                    // 起点落到明天同一钟点
                    val baseMs = computeBaseTriggerMillis(timeHHmm, now, /*todayConfirmed*/ true)
                    scheduleTripleRounds(
                        context = context,
                        ownerKey = ownerKey,
                        ownerLabel = ownerLabel,
                        medId = medId,
                        name = name,
                        dose = dose,
                        unit = unit,
                        planTimeHHmm = timeHHmm,
                        baseMs = baseMs,
                        nowMs = now,
                        nextIds = nextIds,
                        todayRecord = todayRecord
                    )
                } else if (status != "delayed") {
                    // 按正常逻辑设定三次提醒（今天，或已过窗口则明天）
                    val baseMs = computeBaseTriggerMillis(timeHHmm, now, /*todayConfirmed*/ false)
                    scheduleTripleRounds(
                        context = context,
                        ownerKey = ownerKey,
                        ownerLabel = ownerLabel,
                        medId = medId,
                        name = name,
                        dose = dose,
                        unit = unit,
                        planTimeHHmm = timeHHmm,
                        baseMs = baseMs,
                        nowMs = now,
                        nextIds = nextIds,
                        todayRecord = todayRecord
                    )
                } else {
                    // 有未过期的 delayUntil 则排“单条延后提醒”，否则从明天起排三次
                    val delayToken = todayRecord!!.optString("delayUntil").trim()
                    // The record here is non-null because the status "delayed" can only be read
                    // from an existing record. The token is resolved to today's date at that clock
                    // time.
                    val delayMs = parseDelayUntilToEpochMillis(delayToken, now)
                    // A delay time earlier than or equal to now falls through to the three-round
                    // schedule from tomorrow. For example, at 14:00 a token of "15:30" gives a
                    // single alarm at 15:30 today, while "13:00" gives tomorrow's rounds.
                    if (delayMs != null && delayMs > now) {
                        scheduleSingleDelayedReminder(
                            context = context,
                            ownerKey = ownerKey,
                            ownerLabel = ownerLabel,
                            medId = medId,
                            name = name,
                            dose = dose,
                            unit = unit,
                            planTimeHHmm = timeHHmm,
                            triggerMs = delayMs,
                            nextIds = nextIds,
                            todayRecord = todayRecord
                        )
                        Log.d(
                            TAG,
                            "owner=$ownerKey delayed med=$name plan=$timeHHmm delayUntil='$delayToken' -> triggerMs=$delayMs"
                        )
                    } else {
                        // Uses the system clock at this moment rather than the captured now.
                        val baseMs = millisTomorrowAtPlanTime(timeHHmm)
                        scheduleTripleRounds(
                            context = context,
                            ownerKey = ownerKey,
                            ownerLabel = ownerLabel,
                            medId = medId,
                            name = name,
                            dose = dose,
                            unit = unit,
                            planTimeHHmm = timeHHmm,
                            baseMs = baseMs,
                            nowMs = now,
                            nextIds = nextIds,
                            todayRecord = todayRecord
                        )
                        Log.d(
                            TAG,
                            "owner=$ownerKey delayed expired or unparsable med=$name plan=$timeHHmm -> next triple from tomorrow baseMs=$baseMs"
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "owner=$ownerKey schedule loop failed: ${e.message}")
        }

        /**
         * Written even when empty, so a sync that schedules nothing clears the owner's stored
         * list.
         */
        RemindersStore.writeIds(context, ownerKey, nextIds)
        if (persistJson) {
            RemindersStore.saveMedicinesJson(context, ownerKey, medicinesJson)
            RemindersStore.saveRecordsJson(context, ownerKey, recordsJson)
        }

        Log.d(
            TAG,
            "owner=$ownerKey totalParsed=$total active=$active scheduled=${nextIds.size} ids=$nextIds"
        )
        /**
         * Runs after every sync that gets past the medicines parse, including one whose loop
         * failed.
         */
        DayRolloverReceiver.scheduleNext(context.applicationContext)
        return Result(ownerKey, ownerLabel, total, active, nextIds.size, nextIds)
    }

    /**
     * 为一个药物排三次提醒；baseMs 是三轮的起点（同一天），第 i 轮 = baseMs + (i-1)*10 分钟。
     * 仅为未来触发的轮次创建 id；跳过已过期的触发点。
     */
    private fun scheduleTripleRounds(
        context: Context,
        ownerKey: String,
        ownerLabel: String,
        medId: String,
        name: String,
        dose: String,
        unit: String,
        planTimeHHmm: String,
        baseMs: Long,
        nowMs: Long,
        nextIds: MutableSet<String>,
        todayRecord: JSONObject?
    ) {
        // Taps can be linked to today's record by its id. With no record or a blank id, the
        // fallback is built from the medicine id.
        val payloadRecordId =
            todayRecord?.optString("id")?.takeIf { it.isNotBlank() } ?: "medicine-$medId"
        // The base day goes into the ID input, so the same medicine and time give different
        // reminder IDs on different days.
        val doseDayKey = dayKeyForMillis(baseMs)

        for (round in 1..3) {
            // With a base of 08:00, rounds 1 to 3 trigger at 08:00, 08:10 and 08:20.
            val triggerMs = baseMs + (round - 1) * ROUND_MINUTES * 60_000L
            // Rounds at or before now are skipped. With now at 08:05 and a base of 08:00, only
            // rounds 2 and 3 are scheduled.
            if (triggerMs <= nowMs) continue
            val roundLabel = when (round) {
                1 -> ""
                2 -> ""
                else -> ""
            }
            val title = "" + roundLabel + "" + name
            val body = "$ownerLabel $planTimeHHmm" + "" + "$name $dose $unit" + "" + roundLabel + "，本地通知）"
            // The ID input joins the owner, medicine id, plan time, round and base day, so each
            // round of each day gets distinct input.
            val reminderId = ReminderScheduler.makeReminderId(
                ownerKey + "" + medId + "" + planTimeHHmm + "" + round + "" + doseDayKey,
                title,
                body
            )
            val payload = ReminderPayload(
                ownerKey = ownerKey,
                medicineId = medId,
                planTime = planTimeHHmm,
                medicineName = name,
                dose = "$dose $unit".trim(),
                round = round,
                recordId = payloadRecordId,
                isDelayedSingle = false
            )
            val ok = ReminderScheduler.scheduleAtEpoch(
                context = context,
                reminderId = reminderId,
                triggerAtMillis = triggerMs,
                title = title,
                body = body
            )
            // The payload and ID are kept only when scheduling reports success. A failed round
            // leaves nothing stored and nothing to cancel later.
            if (ok) {
                ReminderPayloadStore.put(context, reminderId, payload)
                nextIds += reminderId
                Log.d(
                    TAG,
                    "triple owner=$ownerKey" + "" + name + " time=$planTimeHHmm round=$round triggerMs=$triggerMs" + "" + reminderId
                )
            }
        }
    }

    /**
     * 依据 delayUntil 为本日药物创建一条“延后提醒”。
     */
    private fun scheduleSingleDelayedReminder(
        context: Context,
        ownerKey: String,
        ownerLabel: String,
        medId: String,
        name: String,
        dose: String,
        unit: String,
        planTimeHHmm: String,
        triggerMs: Long,
        nextIds: MutableSet<String>,
        todayRecord: JSONObject?
    ) {
        // The day key is taken from the trigger time, and the trigger time itself is also in the
        // ID input. A changed delay time therefore produces a different reminder ID.
        val doseDayKey = dayKeyForMillis(triggerMs)
        val humanTime = FORMAT_HHmm.format(Date(triggerMs))

        val titleText = "服了么 · 延后提醒：$name"
        val bodyText = ownerLabel + "" + planTimeHHmm + "" + humanTime + "" + "$name $dose $unit（本地通知）"

        val reminderId = ReminderScheduler.makeReminderId(
            ownerKey + "" + medId + "" + planTimeHHmm + "" + doseDayKey + "" + triggerMs,
            titleText,
            bodyText
        )

        val payloadRecordId =
            todayRecord?.optString("id")?.takeIf { it.isNotBlank() } ?: "medicine-$medId"
        // A missing reminderRound defaults to 2, and any value is clamped to 1..3. For example, 5
        // becomes 3 and 0 becomes 1.
        val round = (todayRecord?.optInt("reminderRound", 2) ?: 2).coerceIn(1, 3)
        val payload = ReminderPayload(
            ownerKey = ownerKey,
            medicineId = medId,
            planTime = planTimeHHmm,
            medicineName = name,
            dose = "$dose $unit".trim(),
            round = round,
            recordId = payloadRecordId,
            isDelayedSingle = true
        )

        val ok = ReminderScheduler.scheduleAtEpoch(
            context = context,
            reminderId = reminderId,
            triggerAtMillis = triggerMs,
            title = titleText,
            body = bodyText
        )
        if (ok) {
            ReminderPayloadStore.put(context, reminderId, payload)
            nextIds += reminderId
            Log.d(
                TAG,
                "delayed-single owner=$ownerKey" + "" + name + "" + reminderId + "" + triggerMs
            )
        }
    }

    /**
     * 按持久化清单恢复所有 owner 的提醒。
     */
    fun restoreAll(context: Context) {
        // An owner with empty or "[]" medicines is skipped without cancelling any alarm IDs still
        // stored for it.
        for (owner in RemindersStore.OWNERS) {
            val medJson = RemindersStore.readMedicinesJson(context, owner.key).trim()
            if (medJson.isEmpty() || medJson == "[]") {
                Log.d(TAG, "restore owner=${owner.key} skipped (empty medicines)")
                continue
            }
            val recordsJson = RemindersStore.readRecordsJson(context, owner.key)
            // persistJson is false because the JSON was just read from the store.
            applyForOwner(
                context = context,
                ownerKey = owner.key,
                ownerLabel = owner.label,
                medicinesJson = medJson,
                recordsJson = recordsJson,
                persistJson = false
            )
        }
        // Also runs when every owner was skipped, so the rollover is scheduled even if no sync
        // ran.
        DayRolloverReceiver.scheduleNext(context.applicationContext)
    }

    // -------------------- helpers --------------------

    fun parseRecordsArray(recordsJson: String): JSONArray {
        // Any parse failure yields an empty array, so every medicine is then treated as having no
        // record today.
        return try {
            JSONArray(recordsJson)
        } catch (e: Exception) {
            JSONArray()
        }
    }

    /**
     * 查找今日（dateKey 相同）、time 相同且 medicine 字段包含药名的记录。
     */
    fun findRecordForMedicine(records: JSONArray, time: String, name: String, todayKey: String): JSONObject? {
        for (i in 0 until records.length()) {
            val row = records.optJSONObject(i) ?: continue
            val dk = row.optString("dateKey").trim()
            if (dk.isEmpty() || dk != todayKey) continue
            // Returns the first row with an exact time match whose medicine text contains the
            // name. For example, a row for "Aspirin 100mg" matches the name "Aspirin".
            if (row.optString("time") == time && row.optString("medicine").contains(name)) {
                return row
            }
        }
        return null
    }

    /**
     * Produces a four-digit year, then a two-digit month and day, joined by hyphens, in local
     * time. Calendar months start at zero, hence the +1, and Locale.US keeps the digits ASCII.
     */
    fun localDateKeyForMillis(ms: Long): String {
        val cal = Calendar.getInstance(Locale.getDefault())
        cal.timeInMillis = ms
        return String.format(Locale.US, "%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    }

    /**
     * 去掉前缀后将 delayUntil 中的钟点解析为今天该钟点的 epoch millis。
     */
    private fun parseDelayUntilToEpochMillis(delayUntil: String, nowMs: Long): Long? {
        val trimmed = delayUntil.trim()
        if (trimmed.isEmpty()) return null
        val hhmm = trimmed.removePrefix("").trim()
        // A token that is not a valid H:M clock time returns null, which sends the caller to the
        // fallback schedule.
        val hm = parseHourMinute(hhmm) ?: return null
        // Seconds and milliseconds are zeroed, so the result is exactly on the minute, on the same
        // local day as nowMs.
        val cal = Calendar.getInstance(Locale.getDefault())
        cal.timeInMillis = nowMs
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.set(Calendar.HOUR_OF_DAY, hm.first)
        cal.set(Calendar.MINUTE, hm.second)
        return cal.timeInMillis
    }

    /**
     * 计算某药“三轮起点”的 epoch millis。
     * - todayConfirmed == true：起点为「明天同时钟点」
     * - todayConfirmed == false：起点为「今天同时钟点」（若已超过今天钟点 20 分钟，落到明天同时钟点）
     */
    private fun computeBaseTriggerMillis(timeHHmm: String, nowMs: Long, todayConfirmed: Boolean): Long {
        // An unparsable plan time yields exactly 24 hours after now, not a clock-aligned time.
        val hm = parseHourMinute(timeHHmm) ?: return nowMs + 24 * 60 * 60_000L
        val cal = Calendar.getInstance(Locale.getDefault())
        cal.timeInMillis = nowMs
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.set(Calendar.HOUR_OF_DAY, hm.first)
        cal.set(Calendar.MINUTE, hm.second)
        val todayPlan = cal.timeInMillis
        val todayEnd = todayPlan + 20 * 60_000L
        // With a plan of 08:00: at 08:15 the base stays 08:00 today and only the 08:20 round
        // remains in the future; at 08:25 the base moves to 08:00 tomorrow. Confirmed medicines
        // always move to tomorrow.
        if (!todayConfirmed && nowMs <= todayEnd) return todayPlan
        // Adding a calendar day keeps the hour and minute fields and rolls month and year
        // boundaries correctly.
        cal.add(Calendar.DAY_OF_MONTH, 1)
        return cal.timeInMillis
    }

    /** 仅计算“明天同时钟点”的起点 millis，用于 delayUntil 过期后的兜底 */
    fun millisTomorrowAtPlanTime(timeHHmm: String): Long {
        // Unlike computeBaseTriggerMillis, this reads the current time itself instead of taking it
        // as an argument.
        val hm = parseHourMinute(timeHHmm) ?: return System.currentTimeMillis() + 24 * 60 * 60_000L
        val cal = Calendar.getInstance(Locale.getDefault())
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // The day is added before hour and minute are set, so the result is tomorrow at the plan
        // time whatever the current hour.
        cal.add(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.HOUR_OF_DAY, hm.first)
        cal.set(Calendar.MINUTE, hm.second)
        return cal.timeInMillis
    }

    /**
     * Requires exactly one colon and integer parts within range. For example, "8:5" gives 8 and 5,
     * while "08:00:00" and "24:00" give null.
     */
    private fun parseHourMinute(time: String): Pair<Int, Int>? {
        val parts = time.trim().split(":")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h to m
    }

    /**
     * Produces a compact key with no separators, a different format from localDateKeyForMillis. It
     * is used only inside reminder ID inputs.
     */
    private fun dayKeyForMillis(ms: Long): String {
        val cal = Calendar.getInstance(Locale.getDefault())
        cal.timeInMillis = ms
        return "${cal.get(Calendar.YEAR)}${pad(cal.get(Calendar.MONTH) + 1)}${pad(cal.get(Calendar.DAY_OF_MONTH))}"
    }

    /**
     * Left-pads to two digits, so 3 becomes "03" and 12 stays "12".
     */
    private fun pad(v: Int): String = v.toString().padStart(2, '0')
}
