package com.evnorel.app

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView

/**
 * 启动页：全屏 WebView 加载前端入口页，并注册原生桥 "AndroidBridge"。
 * 系统闹钟信息的 showIntent 带 evnorel_route 时，以 "#<route>" 打开对应页面。
 */
class MainActivity : Activity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            addJavascriptInterface(AndroidBridge(this@MainActivity), "AndroidBridge")
        }
        setContentView(webView)
        loadEntry(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        loadEntry(intent)
    }

    private fun loadEntry(intent: Intent) {
        val route = intent.getStringExtra(EXTRA_ROUTE)
        webView.loadUrl(if (route.isNullOrBlank()) ENTRY_URL else "$ENTRY_URL#$route")
    }

    /** 打开系统闹钟铃声选择器，预选当前铃声；结果在 onActivityResult 中保存。 */
    fun launchRingtonePicker() {
        val current = AlarmSound.currentUri(this)
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
            putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
        }
        startActivityForResult(intent, REQUEST_RINGTONE)
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_RINGTONE || resultCode != RESULT_OK) return
        val picked = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) ?: return
        val title = RingtoneManager.getRingtone(this, picked)?.getTitle(this)
        AlarmSoundPreference.setSelected(this, picked.toString(), title)
    }

    companion object {
        private const val ENTRY_URL = "file:///android_asset/index.html"
        private const val EXTRA_ROUTE = "evnorel_route"
        private const val REQUEST_RINGTONE = 2001
    }
}
