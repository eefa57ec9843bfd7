/*
 * Checks the ring screen, RingAlarmActivity: what it shows for a given payload and what each
 * button leaves behind in the stored records and the scheduled alarms. Most tests build the screen
 * from the first alarm of a synced 14:00 medicine, using the intent that alarm would deliver. Each
 * then presses one button and reads the taker's records and the remaining alarms. Each tested
 * button that ends the ring must both finish the activity and stop AlarmRingService.
 */
package com.evnorel.app

import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class RingAlarmActivityTest : AppTest() {

    /** Syncs one medicine at 14:00 and opens the ring screen of its first round, as the alarm does. */
    private fun ringFirstRound(): RingAlarmActivity {
        bridgeOf(startMain()).syncMedicineReminders(array(medicine("m1", "14:00", "阿司匹林")), "服药人", null)
        val alarm = alarmsFor().first()
        val id = reminderIdOf(alarm)
        // The title is read from the alarm's own pending intent, so the screen gets what the
        // receiver would pass on; the payload comes from ReminderPayloadStore under the same id.
        val intent = shadowOf(alarm.operation).savedIntent
        return Robolectric.buildActivity(
            RingAlarmActivity::class.java,
            RingAlarmActivity.startIntent(app, id, intent.getStringExtra(AlarmReminderReceiver.EXTRA_TITLE)!!, "body", 7, ReminderPayloadStore.getJson(app, id))
        ).setup().get()
    }

    /**
     * Both helpers fail the test with a NullPointerException when the view id is missing from the
     * layout.
     */
    private fun RingAlarmActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun RingAlarmActivity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    /**
     * Reads the first record stored for the taker owner.
     */
    private fun storedRecord() = JSONArray(RemindersStore.readRecordsJson(app, "taker")).getJSONObject(0)

    private fun assertClosedAndStopped(activity: RingAlarmActivity) {
        assertTrue(activity.isFinishing)
        // The next stopped service must be the ring service, so the sound ends along with the
        // screen.
        assertEquals(AlarmRingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun takenRecordsTodayAndLeavesOnlyTomorrowsRounds() {
        val activity = ringFirstRound()
        assertEquals(app.getString(R.string.ring_label_medicine, "阿司匹林"), activity.text(R.id.ring_card_name))
        assertEquals(app.getString(R.string.ring_label_time, "14:00"), activity.text(R.id.ring_card_time))
        assertEquals(
            app.getString(R.string.ring_label_round, app.getString(R.string.ring_round_format, 1)),
            activity.text(R.id.ring_card_round)
        )
        // Round 1 of a normal reminder still offers snooze.
        assertTrue(activity.shown(R.id.ring_btn_snooze))

        activity.findViewById<View>(R.id.ring_btn_taken)!!.performClick()
        val record = storedRecord()
        // Taken writes a record under the payload's record id and today's date key, at the
        // scheduled time.
        assertEquals(listOf("medicine-m1", todayKey(), "14:00", "taken"), listOf("id", "dateKey", "time", "status").map { record.getString(it) })
        // All three of today's rounds are gone, and only tomorrow's 14:00, 14:10 and 14:20 remain.
        assertEquals(listOf(at(1, 14, 0), at(1, 14, 10), at(1, 14, 20)), alarmsFor().map { it.triggerAtTime })
        assertClosedAndStopped(activity)
    }

    @Test
    fun snoozeLeavesOneAlarmTenMinutesOn() {
        val activity = ringFirstRound()
        activity.findViewById<View>(R.id.ring_btn_snooze)!!.performClick()
        val record = storedRecord()
        assertEquals("delayed", record.getString("status"))
        // Snooze records the dose as delayed and moves it to round 2.
        assertEquals(2, record.getInt("reminderRound"))
        // Every remaining round is replaced by one alarm at 10:10 today. That is ten minutes past
        // the test clock's 10:00, not ten minutes after the 14:00 dose.
        assertEquals(listOf(at(0, 10, 10)), alarmsFor().map { it.triggerAtTime })
        assertClosedAndStopped(activity)
    }

    @Test
    fun thirdRoundOfADelayedSingleHidesSnoozeAndSaysWhy() {
        // A delayed single at round 3, built directly without any sync.
        val payload = ReminderPayload("taker", "m1", "14:00", "阿司匹林", "1 片", 3, "medicine-m1", true)
        val activity = Robolectric.buildActivity(
            RingAlarmActivity::class.java,
            RingAlarmActivity.startIntent(app, "r", "", "body", 7, payload.toJson())
        ).setup().get()
        // An empty title falls back to the default main title.
        assertEquals(app.getString(R.string.ring_main_default), activity.text(R.id.ring_main_title))
        assertEquals(app.getString(R.string.ring_single_hint), activity.text(R.id.ring_hint))
        // At round 3 of a delayed single, snooze is hidden and a note explaining why is shown in
        // its place.
        assertTrue(!activity.shown(R.id.ring_btn_snooze))
        assertTrue(activity.shown(R.id.ring_third_round_note))
        assertEquals(app.getString(R.string.ring_third_round_no_snooze), activity.text(R.id.ring_third_round_note))
    }

    @Test
    fun testRingShowsOnlyStopTestAndWritesNothing() {
        val main = startMain()
        bridgeOf(main).startTestRing()
        // The main looper is idled so the ring screen's start intent has been issued before it is
        // read from the main activity.
        ShadowLooper.idleMainLooper()
        val activity = Robolectric.buildActivity(RingAlarmActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        assertEquals(app.getString(R.string.ring_test_main), activity.text(R.id.ring_main_title))
        // Test mode hides the medicine card and the taken and snooze buttons, leaving stop as the
        // only one of these four that is shown.
        assertEquals(
            listOf(false, false, false, true),
            listOf(R.id.ring_medicine_detail_card, R.id.ring_btn_taken, R.id.ring_btn_snooze, R.id.ring_btn_stop).map { activity.shown(it) }
        )
        assertEquals(app.getString(R.string.ring_btn_stop_test), activity.text(R.id.ring_btn_stop))

        activity.findViewById<View>(R.id.ring_btn_stop)!!.performClick()
        // Stopping a test ring writes no record for the taker.
        assertEquals("[]", RemindersStore.readRecordsJson(app, "taker"))
        assertClosedAndStopped(activity)
    }
}
