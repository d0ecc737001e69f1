/*
 * Shows a server-hosted table-ordering web page in a full-screen WebView, keeps the screen on
 * above the lock screen and, when enabled, pins the task with lock-task mode. Startup reads the
 * saved page URL from shared preferences and replaces it with a built-in default when it is
 * missing or points at one of two specific hosts. It then configures the WebView and loads the
 * page. Admin access comes from five quick taps in the top-right corner or from the page's
 * JavaScript bridge. Both paths post the typed password to a login API derived from the current
 * URL on a background thread, then act on the answer back on the UI thread. Main-frame load errors
 * open a single retry-or-reconfigure dialog, guarded by a shared flag, and the Back key is
 * swallowed.
 */
package com.example.tableapp

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    /**
     * URL of the page currently loaded. loadServerUrl keeps it in step with the WebView, and
     * verifyPasswordWithServer derives the login API from it, so changing the page URL also
     * changes where passwords are checked.
     */
    private var serverUrl: String = ""
    private val handler = Handler(Looper.getMainLooper())

    // 기본 관리자 비밀번호 (1234)
    private val adminPasswordDefault = "1234"

    /**
     * Epoch milliseconds of the last ACTION_DOWN inside the corner hot zone, compared with the
     * next tap to decide whether the streak continues.
     */
    private var lastSecretTapTime: Long = 0L
    private var secretTapCount = 0
    /**
     * True while the connection error dialog is showing or about to show, so repeated main-frame
     * errors don't stack dialogs. It is cleared by a finished page load or by either button of
     * that dialog.
     */
    private var isErrorDialogOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception during setup is printed and shown as a long toast rather than ending the
        // activity.
        try {
            // 1. 화면 켜짐 유지
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            // 2. 잠금 화면 위로 App 띄우기 및 화면 켜기
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // API 27 and later use these activity methods; older versions set the equivalent
                // window flags instead.
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } else {
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }

            // 3. 시스템 UI 숨기기
            hideSystemUI()

            val prefs = getSharedPreferences("TableAppPrefs", Context.MODE_PRIVATE)
            // Null on first run, which the check below handles the same way as a stale host.
            var url = prefs.getString("server_url", null)
            
            // 최초 실행 시 기본 URL 세팅 또는 10.0.2.2, 172.30.1.100 주소 자동 교정
            if (url == null || url.contains("10.0.2.2") || url.contains("172.30.1.100")) {
                url = "http://203.0.113.10/shop_order/table_order.php"
                // apply() writes asynchronously, but the local url is used right away, so loading
                // never waits on the disk write.
                prefs.edit().putString("server_url", url).apply()
            }
            serverUrl = url

            // The WebView is built in code and used as the whole content view, so no layout file
            // defines it.
            webView = WebView(this)
            setContentView(webView)
            
            configureWebViewSettings()
            // The page starts loading before lock-task is requested, so a refused startLockTask
            // (caught in enableKioskLock) doesn't keep the page from showing.
            loadServerUrl(serverUrl)

            // 4. 설정이 켜져 있으면 Lock-task 모드로 화면고정
            if (prefs.getBoolean("kiosk_lock_enabled", true)) {
                // The preference defaults to true, so a fresh install pins the screen until an
                // admin turns it off from the control menu.
                enableKioskLock()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // 예외 발생 시 토스트로 표시
            Toast.makeText(this, "앱 초기화 오류: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // 화면 고정(Lock Task) 모드 켜기
    private fun enableKioskLock() {
        try {
            // Any exception from startLockTask is printed, and the app keeps running unpinned.
            startLockTask()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 화면 고정(Lock Task) 모드 해제
    private fun disableKioskLock() {
        try {
            stopLockTask()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 최신 OS 및 구형 OS 대응 시스템 바 숨기기
    private fun hideSystemUI() {
        try {
            // API 30 and later hide both bars through WindowInsetsController; a swipe shows them
            // briefly and they hide again. Older versions get the same effect from the
            // immersive-sticky flags below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val controller = window.insetsController
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
            }
        } catch (e: Exception) { /* ignore */ }
    }

    private fun configureWebViewSettings() {
        webView.settings.apply {
            // JavaScript is needed both by the ordering page and by every AndroidBridge call.
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // Together with clearCache(true) below, every load goes to the network, so server-side
            // page changes appear on the next reload.
            cacheMode = WebSettings.LOAD_NO_CACHE

            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        
        webView.clearCache(true)
        // Exposes the inner AndroidBridge to page scripts under the name AndroidBridge; scripts
        // can call only its @JavascriptInterface methods.
        webView.addJavascriptInterface(AndroidBridge(), "AndroidBridge")
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // A finished load resets the error flag so that a later failure can show the
                // dialog again.
                isErrorDialogOpen = false
                hideSystemUI() // 페이지 로딩 완료 후 시스템 바 다시 숨기기
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Only failures of the top-level document open the dialog; failed images, scripts
                // or API calls inside the page are ignored.
                if (request?.isForMainFrame == true) {
                    runOnUiThread {
                        showConnectionErrorDialog()
                    }
                }
            }

            // Returning false lets the WebView follow every link itself, so navigation stays
            // inside the app.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }
        }

        webView.isLongClickable = false
        // Consuming long clicks keeps the selection and context menu from appearing on the kiosk
        // screen.
        webView.setOnLongClickListener { true }
    }

    private fun loadServerUrl(url: String) {
        // The retry button and the password API both read serverUrl, so it must change together
        // with the loaded page.
        serverUrl = url
        webView.loadUrl(url)
    }

    // 오른쪽 상단 15% 영역을 1초 간격 이내로 5번 연속 터치 시 비밀번호 창 발동
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the down event is counted, so a drag or a long press adds a single tap.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val displayMetrics = resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels

            // 화면의 우측 15% 범위, 상단 15% 범위 내에 터치했는가?
            if (ev.x >= screenWidth * 0.85f && ev.y <= screenHeight * 0.15f) {
                // On a 1080x1920 screen the hot zone is x ≥ 918 and y ≤ 288.
                val currentTime = System.currentTimeMillis()
                // Each gap is measured from the previous tap, not the first, so five taps each
                // under a second apart trigger the dialog even if the whole run takes almost four
                // seconds.
                if (currentTime - lastSecretTapTime < 1000L) {
                    secretTapCount++
                } else {
                    secretTapCount = 1
                }
                lastSecretTapTime = currentTime

                if (secretTapCount >= 5) {
                    secretTapCount = 0
                    showAdminAuthDialog() // 5번 연타 시 비밀번호 팝업창 오픈
                }
            } else {
                // Any tap outside the corner breaks the streak.
                secretTapCount = 0
            }
        }
        // The event always continues to the WebView, so corner taps also reach the page beneath.
        return super.dispatchTouchEvent(ev)
    }

    // 비밀번호 확인 팝업창 생성
    private fun showAdminAuthDialog() {
        if (isFinishing || isDestroyed) return
        runOnUiThread {
            val input = EditText(this)
            // Numeric keyboard with masked digits.
            input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            input.hint = "매장 또는 마스터 비밀번호 입력"

            AlertDialog.Builder(this)
                .setTitle("🔒 관리자 보안 제어")
                .setMessage("키오스크를 제어하려면 관리자/마스터 비밀번호를 입력하세요:")
                .setView(input)
                .setPositiveButton("확인") { _, _ ->
                    val password = input.text.toString().trim()
                    // Blank input is rejected without a network call. The dialog still closes,
                    // because the builder's button dismisses it after the lambda returns.
                    if (password.isEmpty()) {
                        Toast.makeText(this, "비밀번호를 입력해주세요.", Toast.LENGTH_SHORT).show()
                        return@setPositiveButton
                    }
                    // The callback runs on the UI thread, so it can open the menu or show a toast
                    // directly.
                    verifyPasswordWithServer(password) { success ->
                        if (success) {
                            showAdminControlMenuDialog()
                        } else {
                            Toast.makeText(this, "비밀번호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                .setNegativeButton("취소", null)
                .show()
        }
    }

    // 서버 API에 비밀번호를 검증하는 백그라운드 통신
    private fun verifyPasswordWithServer(password: String, callback: (Boolean) -> Unit) {
        // A new thread per check keeps network I/O off the main thread. Nothing tracks these
        // threads, so two quick checks can run at once and finish in either order.
        Thread {
            try {
                // 백엔드 API 주소 자동 유도 (예: http://IP/shop_order/api/table_api.php)
                val apiUrl = if (serverUrl.contains("/shop_order/")) {
                    serverUrl.substringBefore("/shop_order/") + "/shop_order/api/table_api.php"
                } else {
                    serverUrl.substringBeforeLast("/") + "/api/table_api.php"
                }

                val url = java.net.URL(apiUrl)
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // With 3-second connect and read limits, an unresponsive server yields false after
                // roughly six seconds at most.
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                conn.doOutput = true

                // 매장코드 1001로 로그인 요청 (비밀번호는 JSON 이스케이프 처리)
                val postData = JSONObject()
                    .put("action", "login")
                    .put("shop_id", "1001")
                    .put("shop_pw", password)
                    .toString()
                // use closes the output stream once the UTF-8 body is written, which completes the
                // request body before the response is read.
                conn.outputStream.use { it.write(postData.toByteArray(Charsets.UTF_8)) }

                // Any status other than 200 counts as a failed login, and its body is never read.
                if (conn.responseCode == 200) {
                    val res = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    // 서버 응답 성공 여부 체크
                    val success = JSONObject(res.trim()).optBoolean("success", false)
                    runOnUiThread { callback(success) }
                } else {
                    conn.disconnect()
                    runOnUiThread { callback(false) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Timeouts, unreachable hosts and parse errors all end here. Callers therefore
                // can't tell a wrong password from a network failure, and they show the same
                // mismatch toast for both.
                runOnUiThread { callback(false) }
            }
        }.start()
    }

    // 인증 성공 시 제어 메뉴 팝업 (화면 고정 해제/설정 변경 가능)
    private fun showAdminControlMenuDialog() {
        if (isFinishing || isDestroyed) return
        runOnUiThread {
            val prefs = getSharedPreferences("TableAppPrefs", Context.MODE_PRIVATE)
            // Read once when the menu opens; the fourth item's label and its toggle both rely on
            // this snapshot.
            val isLockEnabled = prefs.getBoolean("kiosk_lock_enabled", true)

            val options = arrayOf(
                "🔓 키오스크 잠금 해제 & 앱 종료 (OS 홈으로 나가기)",
                "🌐 테이블 태블릿 서버 URL 설정",
                "🔄 웹뷰 캐시 삭제 및 새로고침",
                if (isLockEnabled) "🛑 키오스크 모드 끄기 (화면고정 해제)" else "🔒 키오스크 모드 켜기 (화면고정)"
            )

            AlertDialog.Builder(this)
                .setTitle("🛠️ 관리자 제어 패널")
                .setItems(options) { _, which ->
                    when (which) {
                        0 -> { // 화면 고정 해제 & 앱 종료 (OS 홈으로 나가기)
                            disableKioskLock()
                            Toast.makeText(this, "키오스크 잠금이 해제되었습니다.", Toast.LENGTH_SHORT).show()
                            // Lock-task is stopped first so that removing the task can return the
                            // device to the launcher.
                            finishAndRemoveTask() // 앱 종료(태스크 제거) 후 안드로이드 홈으로 이동
                        }
                        1 -> { // 서버 접속 URL 수정
                            showServerSettingDialog()
                        }
                        2 -> { // 캐시 삭제 및 강제 새로고침
                            webView.clearCache(true)
                            webView.reload()
                            Toast.makeText(this, "화면을 새로고침했습니다.", Toast.LENGTH_SHORT).show()
                        }
                        3 -> { // 키오스크 고정 온/오프 전환
                            // The new state is saved, so the next onCreate follows it as well.
                            val newState = !isLockEnabled
                            prefs.edit().putBoolean("kiosk_lock_enabled", newState).apply()
                            if (newState) {
                                enableKioskLock()
                                Toast.makeText(this, "키오스크 잠금이 활성화되었습니다.", Toast.LENGTH_SHORT).show()
                            } else {
                                disableKioskLock()
                                Toast.makeText(this, "키오스크 잠금이 비활성화되었습니다.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                .setNegativeButton("닫기", null)
                .show()
        }
    }

    // 서버 주소 수동 입력 설정 팝업 창을 띄우는 함수
    private fun showServerSettingDialog() {
        if (isFinishing || isDestroyed) return
        runOnUiThread {
            val input = EditText(this).apply {
                // Prefilled with the current URL, with the cursor at the end for quick editing.
                setText(serverUrl)
                setSelection(text.length)
                hint = "http://192.168.0.x:18080/shop_order/table_order.php"
            }

            AlertDialog.Builder(this)
                .setTitle("테이블 태블릿 서버 URL 설정")
                .setMessage("PC IP 주소와 포트를 입력하세요:\n(예: http://192.168.0.15:18080/shop_order/table_order.php)")
                .setView(input)
                .setPositiveButton("저장 및 이동") { _, _ ->
                    val newUrl = input.text.toString().trim()
                    // Empty input is silently ignored. Any non-empty text is saved without format
                    // checks and loaded immediately.
                    if (newUrl.isNotEmpty()) {
                        val prefs = getSharedPreferences("TableAppPrefs", Context.MODE_PRIVATE)
                        prefs.edit().putString("server_url", newUrl).apply()
                        Toast.makeText(this, "서버 URL이 저장되었습니다.", Toast.LENGTH_SHORT).show()
                        loadServerUrl(newUrl)
                    }
                }
                .setNegativeButton("취소", null)
                .show()
        }
    }

    private fun showConnectionErrorDialog() {
        // The flag is set before posting to the UI thread, so a second error that arrives before
        // the dialog appears is turned away.
        if (isFinishing || isDestroyed || isErrorDialogOpen) return
        isErrorDialogOpen = true

        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle("서버 연결 안내")
                .setMessage("현재 접속 URL: $serverUrl\n\nPC IP가 변경되었거나 통신에 실패했습니다. PC IP 주소를 입력해 주시겠습니까?")
                .setPositiveButton("서버 IP/주소 입력") { _, _ ->
                    isErrorDialogOpen = false
                    // 서버에 연결할 수 없으므로 기본 관리자 비밀번호로 확인한 뒤 주소 설정 창을 연다
                    val input = EditText(this)
                    // This path compares locally against adminPasswordDefault, because the server
                    // that would normally check the password is unreachable.
                    input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    AlertDialog.Builder(this)
                        .setTitle("🔒 관리자 보안 제어")
                        .setView(input)
                        .setPositiveButton("확인") { _, _ ->
                            if (input.text.toString().trim() == adminPasswordDefault) {
                                showServerSettingDialog()
                            } else {
                                Toast.makeText(this, "비밀번호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show()
                                // A wrong password reopens the error dialog, so the screen is
                                // never left without a way to retry.
                                showConnectionErrorDialog()
                            }
                        }
                        .setNegativeButton("취소", null)
                        .show()
                }
                .setNegativeButton("재시도") { _, _ ->
                    isErrorDialogOpen = false
                    // Retry reloads the same serverUrl; another failure brings this dialog back
                    // through onReceivedError.
                    loadServerUrl(serverUrl)
                }
                .setCancelable(false)
                .show()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Both the down and up events of Back are consumed, so the key never reaches the
        // activity's default handling.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The empty body ensures that any back dispatch which bypasses dispatchKeyEvent also does
     * nothing.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {}

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Dialogs and the swipe-revealed bars take window focus; hiding the bars again when focus
        // returns restores full screen.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    /**
     * Bridge methods are called from the WebView's own background thread, not the UI thread. Each
     * one therefore hands UI work to runOnUiThread, either directly or through the verify
     * callback.
     */
    inner class AndroidBridge {
        @JavascriptInterface
        fun exitKiosk(password: String) {
            // Same server check as the corner-tap dialog, but success exits the kiosk at once
            // without showing the menu.
            verifyPasswordWithServer(password) { success ->
                if (success) {
                    disableKioskLock() // 화면 고정 해제
                    finishAndRemoveTask() // 앱 태스크 제거 후 안드로이드 홈으로 이동
                } else {
                    Toast.makeText(this@MainActivity, "관리자 비밀번호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show()
                }
            }
        }

        @JavascriptInterface
        fun openServerSetting(password: String) {
            verifyPasswordWithServer(password) { success ->
                if (success) {
                    // showServerSettingDialog posts its own work to the UI thread as well.
                    showServerSettingDialog()
                } else {
                    Toast.makeText(this@MainActivity, "관리자 비밀번호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show()
                }
            }
        }

        @JavascriptInterface
        fun reloadPage() {
            runOnUiThread {
                webView.clearCache(true)
                webView.reload()
            }
        }

        @JavascriptInterface
        fun isKioskApp(): Boolean {
            // The result is constant, so a page script can check for this method to learn that it
            // is running inside this app.
            return true
        }
    }
}
