package com.evnorel.app

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric (README: `mvn -B -q test -Dtest=StartApp`): launches
 * MainActivity as the launcher would and prints the page it loaded and the bridge's
 * getNativeStatus() reply. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as AndroidBridge
        println("page: " + shadowOf(webView).lastLoadedUrl)
        println("getNativeStatus: " + bridge.getNativeStatus())
    }
}
