/*
 * A full-screen kiosk activity that first shows a local splash page and polls the target server
 * until it answers, then loads the remote page in a WebView whose JavaScript can call
 * BridgeInterface. Each probe runs on a new background thread and reports back through
 * gateHandler, so gatePassed and gateAttempts are read and written only on the main thread.
 * onDestroy sets gatePassed, which stops the loop. pageUrl, written by onPageStarted and read from
 * the bridge thread, decides which pages may issue commands. Screen capture and speech are invoked
 * from the bridge, and capture results go back to the page through evaluateJavascript.
 */
package kr.co.fenrirex.setopplayer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class MainActivity : Activity() {

    private lateinit var webView: WebView
    private var tts: TextToSpeech? = null
    /**
     * Set by the TTS init callback only when Korean is accepted; until then speakInternal stays
     * silent.
     */
    private var ttsReady = false

    // 서버 도달 가능 게이트:
    // 시작 시 splash 만 표시하고 HEAD ping 을 즉시 + 2초 간격으로 반복해
    // 200~499 응답(=서버 도달) 이 한 번이라도 오면 그때 실제 URL 로드.
    private val gateHandler = Handler(Looper.getMainLooper())
    /**
     * Once true it never goes back to false, which blocks further probes and any second
     * loadWebsite.
     */
    private var gatePassed = false
    private var gateAttempts = 0

    // 메인 프레임에 열린 페이지 URL. UI 스레드(onPageStarted)에서 쓰고 bridge 스레드에서 읽음.
    @Volatile
    private var pageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Hide system UI for fullscreen (dashboard can also call bridge.send("fullscreen"))
        hideSystemUi()

        setupTts()

        webView = WebView(this)
        setContentView(webView)
        // This runs before the first loadUrl so that onPageStarted records the splash URL and the
        // bridge exists when pages load.
        setupWebView()

        // Start SetopService
        startSetopService()

        // 즉시 splash 부터 표시 (네트워크 없어도 화면은 살아있어야 함)
        webView.loadUrl(SPLASH_URL)

        // 게이트 시작
        waitForNetwork()
    }

    /**
     * 서버 도달 가능성 폴링. 백그라운드 스레드에서 HEAD ping 을 보내고, 결과를 메인 스레드에서
     * 받아 게이트를 통과시키거나 2초 뒤 재시도한다.
     */
    private fun waitForNetwork() {
        // Guards a retry that was already queued when the gate passed or onDestroy ran.
        if (gatePassed) return
        // Network I/O cannot run on the main thread, so each attempt gets its own thread and hands
        // only a boolean back to the main looper.
        Thread {
            val reachable = isServerReachable()
            gateHandler.post {
                // The probe thread can finish after the activity is closing; both checks keep a
                // late result from loading the page or scheduling another try.
                if (gatePassed || isFinishing) return@post
                if (reachable) {
                    gatePassed = true
                    // gateAttempts counts only failed tries, so the successful one is added as +1
                    // in the log.
                    Log.i(TAG, "네트워크 확인됨 (시도 ${gateAttempts + 1}회), 플레이어 진입")
                    loadWebsite()
                } else {
                    gateAttempts++
                    // splash 페이지의 setStatus() 를 호출해 시도 횟수 갱신
                    webView.evaluateJavascript("setStatus($gateAttempts)", null)
                    // The delay starts after the probe returns. If a probe waits the full 3000 ms
                    // connect timeout, attempts start roughly 5 seconds apart.
                    gateHandler.postDelayed({ waitForNetwork() }, GATE_INTERVAL_MS)
                }
            }
        }.start()
    }

    /**
     * 서버 ping — HEAD 요청, 3초 타임아웃. 200~499 응답코드면 true (= 서버 자체 도달 가능).
     */
    private fun isServerReachable(): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(TARGET_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"
                connectTimeout = PROBE_TIMEOUT_MS
                readTimeout = PROBE_TIMEOUT_MS
                useCaches = false
            }
            val code = conn.responseCode
            // The server only has to answer. A 404 or 401 returns true, while a 503, a timeout or
            // a DNS failure returns false and leads to another attempt.
            code in 200..499
        } catch (e: Exception) {
            Log.d(TAG, "서버 도달 실패: ${e.javaClass.simpleName} ${e.message}")
            false
        } finally {
            // Runs on success and on failure, so no connection is left open between attempts.
            conn?.disconnect()
        }
    }

    private fun setupTts() {
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val langResult = tts?.setLanguage(Locale.KOREAN)
                // A failed init, missing Korean data or unsupported Korean leaves ttsReady false,
                // which mutes speakInternal for the rest of this activity.
                ttsReady = langResult != TextToSpeech.LANG_MISSING_DATA &&
                        langResult != TextToSpeech.LANG_NOT_SUPPORTED
                if (!ttsReady) {
                    Log.w(TAG, "Korean language not supported")
                }
            } else {
                Log.w(TAG, "TextToSpeech init failed: $status")
            }
        }
    }

    /** BridgeInterface 에서 호출. popup text-to-speech 본문 낭독. */
    fun speakInternal(text: String) {
        val t = tts ?: return
        if (!ttsReady) return
        // QUEUE_FLUSH cuts off any utterance still playing, so a new popup interrupts the previous
        // one; the timestamp gives each utterance its own id.
        t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "popup-" + System.currentTimeMillis())
    }

    /**
     * BridgeInterface.send("capture-screen") 진입점. 화면을 PixelCopy 로 캡쳐해
     * JPEG base64 data URL 을 JS 콜백(`window.__captureScreenResult`)으로 전달.
     * 실패 시 빈 문자열로 콜백.
     */
    fun captureScreenInternal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.w(TAG_CAP, "PixelCopy 미지원 (API 26 미만)")
            sendCaptureResult("")
            return
        }
        val window = this.window
        val decor = window.decorView
        val w = decor.width
        val h = decor.height
        // Before layout the decor view measures 0x0; the page still gets its empty-string callback
        // instead of waiting with no answer.
        if (w <= 0 || h <= 0) {
            sendCaptureResult("")
            return
        }
        // This call owns the bitmap. The callback's finally block recycles it when the copy
        // completes, the catch below recycles it if request throws, and the isRecycled checks stop
        // a second recycle.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        try {
            PixelCopy.request(
                window,
                bmp,
                { result ->
                    try {
                        if (result != PixelCopy.SUCCESS) {
                            Log.w(TAG_CAP, "PixelCopy 실패: $result")
                            sendCaptureResult("")
                            return@request
                        }
                        val dataUrl = encodeScaledJpeg(bmp)
                        sendCaptureResult(dataUrl)
                    } catch (e: Throwable) {
                        Log.e(TAG_CAP, "capture encode 실패", e)
                        sendCaptureResult("")
                    } finally {
                        if (!bmp.isRecycled) bmp.recycle()
                    }
                },
                Handler(Looper.getMainLooper())
            )
        } catch (e: Throwable) {
            Log.e(TAG_CAP, "PixelCopy 호출 실패", e)
            if (!bmp.isRecycled) bmp.recycle()
            sendCaptureResult("")
        }
    }

    /** 캡쳐한 비트맵을 가로 [CAP_WIDTH] 로 축소해 JPEG [CAP_QUALITY] 로 인코딩 → data URL. */
    private fun encodeScaledJpeg(src: Bitmap): String {
        // Example: a 1920x1080 capture gives scale 0.25 and a 480x270 image, while a
        // 400-pixel-wide capture keeps scale 1 and is encoded unchanged. coerceAtLeast(1) keeps a
        // side that rounds down to 0 at one pixel.
        val scale = if (src.width > CAP_WIDTH) CAP_WIDTH.toFloat() / src.width else 1f
        val dw = (src.width * scale).toInt().coerceAtLeast(1)
        val dh = (src.height * scale).toInt().coerceAtLeast(1)
        val outBmp = if (scale < 1f) Bitmap.createScaledBitmap(src, dw, dh, true) else src
        val bos = ByteArrayOutputStream()
        outBmp.compress(Bitmap.CompressFormat.JPEG, CAP_QUALITY, bos)
        // Only the scaled copy is recycled here; src stays with captureScreenInternal, which
        // recycles it.
        if (outBmp !== src && !outBmp.isRecycled) outBmp.recycle()
        // NO_WRAP keeps the base64 on one line so it fits inside the single-line JavaScript string
        // literal.
        val base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
        return "data:image/jpeg;base64,$base64"
    }

    /** JS 콜백 호출. `window.__captureScreenResult` 가 등록되어 있을 때만 호출됨. */
    private fun sendCaptureResult(dataUrl: String) {
        // WebView calls must run on its UI thread; when this is already on the UI thread,
        // runOnUiThread runs the block at once.
        runOnUiThread {
            try {
                // dataUrl 이 base64(=특수문자 없음) 라 JS 문자열에 그대로 박아도 안전
                webView.evaluateJavascript(
                    "if(window.__captureScreenResult) window.__captureScreenResult('$dataUrl');",
                    null
                )
            } catch (e: Throwable) {
                Log.e(TAG_CAP, "결과 전달 실패", e)
            }
        }
    }

    override fun onDestroy() {
        // 게이트 폴링 핸들러 메시지 정리
        gatePassed = true
        gateHandler.removeCallbacksAndMessages(null)
        tts?.stop()
        tts?.shutdown()
        // Nulling tts makes a later speakInternal from the bridge return early instead of using a
        // shut-down engine.
        tts = null
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Records each main-frame load as it starts, so isTrustedPage always judges the
                // page most recently started.
                pageUrl = url
                super.onPageStarted(view, url, favicon)
            }
        }

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        // Lets the page start media playback without a tap.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        // 로컬 asset(splash.html) 등 file:// 출처 페이지의 접근 허용
        @Suppress("DEPRECATION")
        settings.allowFileAccessFromFileURLs = true
        @Suppress("DEPRECATION")
        settings.allowUniversalAccessFromFileURLs = true

        // Register JavaScript interface as `bridge`
        // The dashboard JS calls window.bridge.send('reboot'|'shutdown'|'fullscreen'|'capture-screen'|'power_schedule:HH:MM,HH:MM')
        webView.addJavascriptInterface(BridgeInterface(this), "bridge")
    }

    /** bridge 명령은 메인 프레임이 [TARGET_URL] 과 같은 출처(scheme, host, port)일 때만 받는다. */
    fun isTrustedPage(): Boolean {
        // A null pageUrl, before any page has started, counts as untrusted. The splash page's file
        // scheme never matches https, so it cannot send commands. When neither URL gives a port,
        // both ports read -1 and match.
        val page = Uri.parse(pageUrl ?: return false)
        val target = Uri.parse(TARGET_URL)
        return page.scheme == target.scheme && page.host == target.host && page.port == target.port
    }

    private fun startSetopService() {
        val serviceIntent = Intent(this, SetopService::class.java)
        // From Android 8.0 on, a foreground-service start is needed to run a service from here,
        // and the service itself must then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }

    private fun loadWebsite() {
        webView.loadUrl(TARGET_URL)
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive flags can be cleared while focus is away, such as when a dialog opens, so they
        // are set again each time the window regains focus.
        if (hasFocus) {
            hideSystemUi()
        }
    }

    fun hideSystemUi() {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly and hide them again without clearing
        // the flags. The LAYOUT flags keep content laid out as if the bars were absent, so the
        // page does not resize when they appear.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                )
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val TAG_CAP = "Capture"
        /**
         * Used as both the URL probed by isServerReachable and the origin that isTrustedPage
         * compares against.
         */
        private const val TARGET_URL = "https://signage.example"

        // 캡쳐 이미지 사양
        private const val CAP_WIDTH = 480
        /**
         * JPEG quality on the 0..100 scale that Bitmap.compress takes.
         */
        private const val CAP_QUALITY = 70

        // 서버 도달 게이트용 로컬 splash 페이지 (assets/splash.html)
        private const val SPLASH_URL = "file:///android_asset/splash.html"
        /**
         * Wait after each failed probe before the next one starts.
         */
        private const val GATE_INTERVAL_MS = 2000L
        private const val PROBE_TIMEOUT_MS = 3000
    }
}
