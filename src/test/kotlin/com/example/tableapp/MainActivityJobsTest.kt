/*
 * Drives MainActivity under Robolectric against the ShopServer process that StandInServer starts,
 * and checks five areas: the hidden five-tap admin gesture, the admin menu, the page-load error
 * dialog, the back key and the page's JavaScript bridge. Each test saves the server's page address
 * in the app's preferences before it builds the activity, so the launch loads that page. Password
 * checks that wait on the server finish on other threads. Those steps therefore run inside
 * awaitAnswer, which keeps idling the main looper until a toast, a new dialog or finishing shows
 * up. Dialogs are found through ShadowDialog and filled in through their first EditText.
 */
package com.example.tableapp

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    /**
     * The tests read and write the preferences file named TableAppPrefs and expect the activity to
     * use its server_url and kiosk_lock_enabled entries.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TableAppPrefs", Context.MODE_PRIVATE)
    /**
     * Toast text the tests expect whenever a password is rejected; the bridge test expects it
     * behind a prefix.
     */
    private val wrongPassword = "비밀번호가 일치하지 않습니다."
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun launchAgainstTheStandIn() {
        // commit() writes synchronously, so the address is stored before setup() creates, starts
        // and resumes the activity.
        prefs.edit().putString("server_url", StandInServer.pageUrl).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Assumes the WebView is the first child of the content frame; the cast throws if anything
        // else sits there.
        webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    /**
     * Sends a lone ACTION_DOWN with zero down and event times, at (315, 10) unless told otherwise;
     * no ACTION_UP follows.
     */
    private fun tap(x: Float = 315f, y: Float = 10f) =
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))

    /**
     * Throws when no dialog has been shown yet or when the latest one is not an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Runs the main-looper tasks that are due, such as work posted by a click or by another
     * thread.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun lockTaskState() = activity.getSystemService(ActivityManager::class.java)!!.lockTaskModeState

    /**
     * Depth-first search of the view tree that returns the first EditText in child order, or null
     * when there is none.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editText(group.getChildAt(it)) } }

    /**
     * The non-null assertion fails the test if the dialog holds no EditText.
     */
    private fun input(dialog: AlertDialog) = editText(dialog.window!!.decorView)!!

    private fun dialogText(dialog: AlertDialog) = input(dialog).text.toString()

    /**
     * Types the text and presses the positive button; the idle() then lets work posted by the
     * click run before the caller checks anything.
     */
    private fun answer(dialog: AlertDialog, text: String) {
        input(dialog).setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    // Runs the action, then the main looper until the server's answer shows: a toast, a dialog or the end (5 s at most).
    private fun awaitAnswer(action: () -> Unit) {
        // The toast count and the current dialog are taken before the action, so any later toast
        // or any other dialog object counts as an answer.
        val toasts = ShadowToast.shownToastCount()
        val dialog = ShadowDialog.getLatestDialog()
        action()
        // 250 rounds of idling plus a 20 ms sleep give about 5 s, and the sleep lets other threads
        // deliver the reply. On timeout it returns silently, and the caller's assertions then
        // fail.
        repeat(250) {
            idle()
            if (ShadowToast.shownToastCount() > toasts || ShadowDialog.getLatestDialog() !== dialog || activity.isFinishing) return
            Thread.sleep(20)
        }
    }

    private fun enterPassword(password: String) {
        // Five taps at the default point open the password dialog; its answer may need the server.
        repeat(5) { tap() }
        awaitAnswer { answer(latestDialog(), password) }
    }

    private fun chooseMenuItem(which: Int) {
        // The accepted password opens the four-item menu, and the item click is simulated with a
        // null view and id 0.
        enterPassword("1234")
        latestDialog().listView.performItemClick(null, which, 0L)
        idle()
    }

    // As the page's JavaScript calls the bridge: on a thread of its own.
    private fun fromPage(call: () -> Unit) = Thread(call).run { start(); join() }

    @Test
    fun fiveQuickTapsTopRightAskForThePasswordThatTheServerChecks() {
        // The tap count must restart after a tap elsewhere and after the pause. So 4 taps, 1 tap
        // elsewhere, 4 taps, a pause and 4 more taps show no dialog, and only the next tap, the
        // fifth in a row, opens it.
        repeat(4) { tap() }
        tap(10f, 10f)
        repeat(4) { tap() }
        Thread.sleep(1000)
        repeat(4) { tap() }
        assertNull(ShadowDialog.getLatestDialog())
        tap()
        // A blank answer is expected to give the empty-password toast at once, without
        // awaitAnswer, so it does not wait on the server.
        answer(latestDialog(), " ")
        assertEquals("비밀번호를 입력해주세요.", ShadowToast.getTextOfLatestToast())

        enterPassword("0000")
        assertEquals(wrongPassword, ShadowToast.getTextOfLatestToast())
        // One toast for the blank answer and one for the rejected password; no other toast may
        // appear.
        assertEquals(2, ShadowToast.shownToastCount())

        enterPassword("1234")
        // The admin menu has four items, and the next test uses indices 0 to 3.
        assertEquals(4, latestDialog().listView.adapter.count)
    }

    @Test
    fun adminMenuItemsUnlockSetTheServerReloadAndSwitchTheKioskLock() {
        // Item 1 opens the server-address dialog prefilled with the current address, and a blank
        // answer must leave the saved address unchanged.
        chooseMenuItem(1)
        assertEquals(StandInServer.pageUrl, dialogText(latestDialog()))
        answer(latestDialog(), " ")
        assertEquals(StandInServer.pageUrl, prefs.getString("server_url", null))
        val newUrl = StandInServer.pageUrl + "?table=7"
        // A new address must be both saved and loaded into the WebView.
        chooseMenuItem(1)
        answer(latestDialog(), newUrl)
        assertEquals(newUrl, prefs.getString("server_url", null))
        assertEquals(newUrl, shadowOf(webView).lastLoadedUrl)

        chooseMenuItem(2)
        // Item 2 must reload the page exactly once.
        assertEquals(1, shadowOf(webView).reloadInvocations)

        chooseMenuItem(3)
        // Each getBoolean default is the opposite of the expected value, which proves item 3
        // stored the setting instead of leaving it missing. The first choice turns the lock off
        // and leaves lock task mode; the second turns it back on and locks again.
        assertFalse(prefs.getBoolean("kiosk_lock_enabled", true))
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState())
        chooseMenuItem(3)
        assertTrue(prefs.getBoolean("kiosk_lock_enabled", false))
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState())

        // Item 0 must leave lock task mode and finish the activity.
        chooseMenuItem(0)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mainFrameLoadErrorOffersOneDialogToRetryOrSetTheServer() {
        // The error callback is called directly on the activity's WebViewClient with hand-built
        // request and error objects, so no real load has to fail.
        val client = shadowOf(webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }
        fun loadError(mainFrame: Boolean) = client.onReceivedError(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(StandInServer.pageUrl)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, error)

        // A subframe error must show nothing, and two main-frame errors must still show only one
        // dialog, whose message names the failing address.
        loadError(false)
        assertNull(ShadowDialog.getLatestDialog())
        loadError(true)
        loadError(true)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val message = latestDialog().findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(message.contains(StandInServer.pageUrl))

        // Loading about:blank first lets lastLoadedUrl prove that the negative button loaded the
        // server page again.
        webView.loadUrl("about:blank")
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(StandInServer.pageUrl, shadowOf(webView).lastLoadedUrl)

        // The server can't be asked, so the app's own admin password guards the address.
        loadError(true)
        // The positive button opens a password prompt, and a rejected password must leave the
        // saved address as it was.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        answer(latestDialog(), "0000")
        assertEquals(wrongPassword, ShadowToast.getTextOfLatestToast())
        assertEquals(StandInServer.pageUrl, prefs.getString("server_url", null))
        // These answers are checked right after idle(), with no awaitAnswer; an accepted password
        // opens the address dialog prefilled with the saved address.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        answer(latestDialog(), "1234")
        assertEquals(StandInServer.pageUrl, dialogText(latestDialog()))
    }

    @Test
    fun backIsConsumed() {
        // Back key down and up, plus the deprecated onBackPressed, must all be consumed without
        // finishing the activity.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun pageBridgeChecksPasswordsWithTheServerReloadsAndSaysItIsTheKiosk() {
        // The bridge is looked up by the name it is registered under and cast to its class, so its
        // methods can be called directly.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge
        // isKioskApp answers at once on the test thread.
        assertTrue(bridge.isKioskApp())
        // The reload count is read only after idle(), which runs whatever the call posted to the
        // main thread.
        fromPage { bridge.reloadPage() }
        idle()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // openServerSetting waits on the server. A rejected password gives the wrong-password text
        // behind a prefix, and an accepted one opens the address dialog prefilled with the saved
        // address.
        awaitAnswer { fromPage { bridge.openServerSetting("0000") } }
        assertEquals("관리자 $wrongPassword", ShadowToast.getTextOfLatestToast())
        awaitAnswer { fromPage { bridge.openServerSetting("9999") } }
        assertEquals(StandInServer.pageUrl, dialogText(latestDialog()))

        // A rejected exitKiosk adds the second toast and keeps the task locked; an accepted one
        // unlocks the task and finishes the activity.
        awaitAnswer { fromPage { bridge.exitKiosk("0000") } }
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState())
        awaitAnswer { fromPage { bridge.exitKiosk("1234") } }
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState())
        assertTrue(activity.isFinishing)
    }
}
