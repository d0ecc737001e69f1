/*
 * Launches MainActivity under Robolectric and checks what the first start does: which address the
 * WebView loads, whether JavaScript and the AndroidBridge interface are set up, and whether lock
 * task mode is entered. Robolectric gives each test fresh preferences, so each test sets only the
 * entries it needs before launching.
 */
package com.example.tableapp

import android.app.ActivityManager
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityLaunchTest {
    /**
     * Address the tests expect the activity to save and load when no address is saved or the saved
     * one uses the emulator's host address.
     */
    private val defaultUrl = "http://203.0.113.10/shop_order/table_order.php"
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TableAppPrefs", Context.MODE_PRIVATE)

    /**
     * setup() runs the activity through create, start and resume, so loading and locking have
     * already happened when it returns.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun webViewOf(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    private fun lockTaskState(activity: MainActivity) =
        activity.getSystemService(ActivityManager::class.java)!!.lockTaskModeState

    @Test
    fun launchShowsSavedServerPageWithBridgeAndLocksTheTask() {
        val url = StandInServer.pageUrl
        prefs.edit().putString("server_url", url).commit()
        val activity = launch()
        val webView = webViewOf(activity)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"))
        // With no kiosk_lock_enabled entry saved, the task is expected to be locked by default.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState(activity))
    }

    @Test
    fun kioskLockSettingOffLeavesTheTaskUnlocked() {
        prefs.edit().putBoolean("kiosk_lock_enabled", false).commit()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState(launch()))
    }

    @Test
    fun missingOrEmulatorUrlIsReplacedByTheDefaultAddress() {
        for (saved in listOf(null, "http://10.0.2.2:18080/shop_order/table_order.php")) {
            // putString with null removes the entry, so the first round covers a missing address
            // and the second covers an emulator address. Both must be replaced in preferences as
            // well as in the load.
            prefs.edit().putString("server_url", saved).commit()
            val activity = launch()
            assertEquals(defaultUrl, prefs.getString("server_url", null))
            assertEquals(defaultUrl, shadowOf(webViewOf(activity)).lastLoadedUrl)
        }
    }
}
