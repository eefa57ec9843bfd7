/*
 * Checks how syncMedicineReminders turns a JSON list of medicines, plus optional taken or delayed
 * records, into ring rounds ten minutes apart. It also checks how those alarms, their stored
 * payloads and the owner's id list in RemindersStore stay in step. sync() starts a fresh
 * MainActivity on each call and syncs under the owner name 服药人, whose alarms are then read under
 * the taker owner. Later tests follow the alarms onward: firing one starts AlarmRingService,
 * cancelling one removes it everywhere, and a boot broadcast or the day rollover alarm rebuilds
 * what each owner stored.
 */
package com.evnorel.app

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class RemindersSyncTest : AppTest() {

    private fun sync(medicines: String, records: String? = null): JSONObject =
        JSONObject(bridgeOf(startMain()).syncMedicineReminders(medicines, "服药人", records))

    @Test
    fun takenTodayStartsTomorrowAndOthersRingThreeRoundsToday() {
        val result = sync(
            array(medicine("m1", "12:00", "阿司匹林"), medicine("m2", "14:00", "维生素")),
            array(record("12:00", "阿司匹林", "taken"))
        )
        // A medicine taken today skips today's rounds, so m1 starts at 12:00 tomorrow. m2 keeps
        // its three rounds today at 14:00, 14:10 and 14:20, six alarms in all.
        assertEquals(6, result.getInt("scheduled"))
        assertEquals(
            listOf(at(0, 14, 0), at(0, 14, 10), at(0, 14, 20), at(1, 12, 0), at(1, 12, 10), at(1, 12, 20)),
            alarmsFor().map { it.triggerAtTime }
        )
        val first = ReminderPayload.fromJson(ReminderPayloadStore.getJson(app, reminderIdOf(alarmsFor()[0])))!!
        // The earliest alarm carries round 1 of m2 with the record id medicine-m2, and it is not a
        // delayed single.
        assertEquals(ReminderPayload("taker", "m2", "14:00", "维生素", "1 片", 1, "medicine-m2", false), first)
        val tomorrow = ReminderPayload.fromJson(ReminderPayloadStore.getJson(app, reminderIdOf(alarmsFor()[3])))!!
        // Tomorrow's m1 rounds carry the matching record's id instead of the medicine-m1 form.
        assertEquals("rec-阿司匹林", tomorrow.recordId)
        // The owner's stored id list holds exactly the ids of the scheduled alarms.
        assertEquals(alarmsFor().map { reminderIdOf(it) }.toSet(), RemindersStore.readIds(app, "taker"))
    }

    @Test
    fun delayedRecordRingsOnceAtDelayUntilOrFromTomorrowWhenPast() {
        sync(
            array(medicine("m1", "09:00", "阿司匹林"), medicine("m2", "09:30", "维生素")),
            array(record("09:00", "阿司匹林", "delayed", "10:30"), record("09:30", "维生素", "delayed", "09:50"))
        )
        // m1 was delayed to 10:30, still ahead of the clock, so it rings once today. m2's delay to
        // 09:50 has already passed, so it gets its normal three rounds from 09:30 tomorrow.
        assertEquals(
            listOf(at(0, 10, 30), at(1, 9, 30), at(1, 9, 40), at(1, 9, 50)),
            alarmsFor().map { it.triggerAtTime }
        )
        val single = ReminderPayload.fromJson(ReminderPayloadStore.getJson(app, reminderIdOf(alarmsFor()[0])))!!
        assertTrue(single.isDelayedSingle)
        // A delayed single rings as round 2.
        assertEquals(2, single.round)
    }

    @Test
    fun invalidJsonKeepsAlarmsAndDisabledMedicineIsCountedOnly() {
        val result = sync(array(medicine("m1", "14:00", "阿司匹林"), medicine("m2", "15:00", "维生素", disabled = true)))
        // Both medicines are counted, but only the enabled one is active and scheduled, which
        // gives three alarms.
        assertEquals(listOf(2, 1, 3), listOf("total", "active", "scheduled").map { result.getInt(it) })
        val ids = RemindersStore.readIds(app, "taker")

        val again = sync("not json")
        // Unparseable input changes nothing: the reply still reports three alarms, and both the
        // stored ids and the live alarms are the earlier ones.
        assertEquals(3, again.getInt("scheduled"))
        assertEquals(ids, RemindersStore.readIds(app, "taker"))
        assertEquals(ids, alarmsFor().map { reminderIdOf(it) }.toSet())
    }

    @Test
    fun firedAlarmLeavesOwnerListAndRingsWithItsPayload() {
        sync(array(medicine("m1", "14:00", "阿司匹林")))
        val alarm = alarmsFor().first()
        val id = reminderIdOf(alarm)
        val payloadJson = ReminderPayloadStore.getJson(app, id)

        shadowOf(alarmManager).fireAlarm(alarm)
        // Alarm delivery runs on the main looper, so the looper is idled before the receiver's
        // effects are checked.
        ShadowLooper.idleMainLooper()

        assertFalse(id in RemindersStore.readIds(app, "taker"))
        // Only the fired round leaves the owner list, and the other two stay.
        assertEquals(2, RemindersStore.readIds(app, "taker").size)
        val ring = shadowOf(app).nextStartedService
        assertEquals(AlarmRingService::class.java.name, ring.component!!.className)
        // The ring service receives the stored payload JSON unchanged.
        assertEquals(payloadJson, ring.getStringExtra("extra_payload_json"))
    }

    @Test
    fun cancelReminderRemovesAlarmPayloadAndId() {
        sync(array(medicine("m1", "14:00", "阿司匹林")))
        val id = reminderIdOf(alarmsFor().first())
        bridgeOf(startMain()).cancelReminder(id)
        // Cancelling one round leaves the other two alarms and removes that round's payload and
        // owner-list id.
        assertEquals(2, alarmsFor().size)
        assertFalse(alarmsFor().any { reminderIdOf(it) == id })
        assertNull(ReminderPayloadStore.getJson(app, id))
        assertFalse(id in RemindersStore.readIds(app, "taker"))
    }

    @Test
    fun rolloverAndBootRestoreWhatEachOwnerStored() {
        sync(array(medicine("m1", "14:00", "阿司匹林")), array(record("14:00", "阿司匹林", "taken")))
        // A second sync under another owner name adds three rounds for 20:00, while the taker's
        // taken 14:00 dose moves to tomorrow, making six reminder alarms.
        JSONObject(bridgeOf(startMain()).syncMedicineReminders(array(medicine("f1", "20:00", "钙片")), "家属", null))
        val rollover = alarmsFor(DayRolloverReceiver::class.java).single()
        // The day rollover alarm is set for 00:01 tomorrow.
        assertEquals(at(1, 0, 1), rollover.triggerAtTime)
        val stored = alarmsFor().map { it.triggerAtTime }
        assertEquals(6, stored.size)

        shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) } // as a reboot does
        // The boot broadcast must re-create the same six trigger times and exactly one rollover
        // alarm from what each owner stored.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        assertEquals(stored, alarmsFor().map { it.triggerAtTime })
        assertEquals(1, alarmsFor(DayRolloverReceiver::class.java).size)

        alarmsFor().forEach { alarmManager.cancel(it.operation!!) }
        // Firing the rollover with no reminder alarms left reschedules them all. Firing does not
        // move the test clock, so the next rollover is again 00:01 tomorrow.
        shadowOf(alarmManager).fireAlarm(alarmsFor(DayRolloverReceiver::class.java).single())
        ShadowLooper.idleMainLooper()
        assertEquals(stored, alarmsFor().map { it.triggerAtTime })
        assertEquals(at(1, 0, 1), alarmsFor(DayRolloverReceiver::class.java).single().triggerAtTime)
    }
}
