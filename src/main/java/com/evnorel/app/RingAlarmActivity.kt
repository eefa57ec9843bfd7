package com.evnorel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 全屏响铃页：由响铃通知的全屏 intent 或 startTestRing 打开。
 * 带载荷时可「已服药」或「延后」，写回当天记录后按 owner 重新同步；
 * 无载荷（试响与自测闹钟）时只能停止，不写用药记录。
 */
class RingAlarmActivity : Activity() {

    private var payload: ReminderPayload? = null
    private val formatHHmm = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ring_alarm)
        payload = ReminderPayload.fromJson(intent.getStringExtra(EXTRA_PAYLOAD_JSON))
        val p = payload
        if (p == null) {
            showTestMode()
        } else {
            showReminder(p, intent.getStringExtra(EXTRA_TITLE).orEmpty(), intent.getStringExtra(EXTRA_BODY).orEmpty())
        }
        view(R.id.ring_btn_taken).setOnClickListener { recordAndResync("taken") }
        view(R.id.ring_btn_snooze).setOnClickListener { recordAndResync("delayed") }
        view(R.id.ring_btn_stop).setOnClickListener { stopAndClose() }
    }

    private fun showReminder(p: ReminderPayload, title: String, body: String) {
        text(R.id.ring_main_title).text = title.ifBlank { getString(R.string.ring_main_default) }
        text(R.id.ring_subtitle).text = getString(R.string.ring_top_subtitle)
        text(R.id.ring_card_time).text = getString(R.string.ring_label_time, p.planTime)
        text(R.id.ring_card_name).text = getString(R.string.ring_label_medicine, p.medicineName)
        text(R.id.ring_card_dose).text = getString(R.string.ring_label_dose, p.dose)
        text(R.id.ring_card_round).text =
            getString(R.string.ring_label_round, getString(R.string.ring_round_format, p.round))
        text(R.id.ring_hint).text = if (p.isDelayedSingle) getString(R.string.ring_single_hint) else body
        if (p.round >= 3) {
            view(R.id.ring_btn_snooze).visibility = View.GONE
            text(R.id.ring_third_round_note).apply {
                text = getString(R.string.ring_third_round_no_snooze)
                visibility = View.VISIBLE
            }
        }
    }

    private fun showTestMode() {
        text(R.id.ring_main_title).text = getString(R.string.ring_test_main)
        text(R.id.ring_subtitle).text = getString(R.string.ring_test_time, formatHHmm.format(Date()))
        text(R.id.ring_hint).text = getString(R.string.ring_test_mode_hint)
        view(R.id.ring_medicine_detail_card).visibility = View.GONE
        view(R.id.ring_btn_taken).visibility = View.GONE
        view(R.id.ring_btn_snooze).visibility = View.GONE
        text(R.id.ring_btn_stop).text = getString(R.string.ring_btn_stop_test)
    }

    /**
     * Marks today's record of this medicine (found as RemindersSync finds it, else added with the
     * payload's recordId) and syncs the owner again with the stored medicines and these records.
     */
    private fun recordAndResync(status: String) {
        val p = payload ?: return
        val now = System.currentTimeMillis()
        val todayKey = RemindersSync.localDateKeyForMillis(now)
        val records = RemindersSync.parseRecordsArray(RemindersStore.readRecordsJson(this, p.ownerKey))
        val record = RemindersSync.findRecordForMedicine(records, p.planTime, p.medicineName, todayKey)
            ?: JSONObject().apply {
                put("id", p.recordId)
                put("dateKey", todayKey)
                put("time", p.planTime)
                put("medicine", p.medicineName)
                records.put(this)
            }
        record.put("status", status)
        if (status == "delayed") {
            record.put("delayUntil", formatHHmm.format(Date(now + SNOOZE_MINUTES * 60_000L)))
            record.put("reminderRound", p.round + 1)
        }
        val owner = RemindersStore.OWNERS.firstOrNull { it.key == p.ownerKey }
        RemindersSync.applyForOwner(
            context = applicationContext,
            ownerKey = p.ownerKey,
            ownerLabel = owner?.label ?: p.ownerKey,
            medicinesJson = RemindersStore.readMedicinesJson(this, p.ownerKey),
            recordsJson = records.toString(),
            persistJson = true
        )
        stopAndClose()
    }

    private fun stopAndClose() {
        AlarmRingService.stopRinging(applicationContext)
        finish()
    }

    private fun view(id: Int): View = findViewById<View>(id)!!

    private fun text(id: Int): TextView = view(id) as TextView

    companion object {
        // reminderId and notificationId name the ring; the screen itself needs only the rest.
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_BODY = "extra_body"
        private const val EXTRA_PAYLOAD_JSON = "extra_payload_json"
        private const val SNOOZE_MINUTES = 10

        fun startIntent(
            activity: Context,
            reminderId: String,
            title: String,
            body: String,
            notificationId: Int,
            payloadJson: String? = null
        ): Intent = Intent(activity, RingAlarmActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_BODY, body)
            putExtra(EXTRA_PAYLOAD_JSON, payloadJson)
        }
    }
}
