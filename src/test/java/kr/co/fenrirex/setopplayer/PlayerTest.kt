package kr.co.fenrirex.setopplayer

import android.os.Looper
import android.preference.PreferenceManager
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.Base64
import java.util.Locale
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class PlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup()
    private val activity = controller.get()
    private val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val webView = shadowOf(view)
    private val bridge = webView.getJavascriptInterface("bridge") as BridgeInterface
    private val looper = shadowOf(Looper.getMainLooper())
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    init {
        open("https://signage.example/")
    }

    /** Navigates the player's WebView to [url], with the page callbacks a real WebView makes. */
    private fun open(url: String) {
        webView.performSuccessfulPageLoadClientCallbacks()
        view.loadUrl(url)
        looper.idle()
    }

    @After
    fun destroy() {
        if (!activity.isDestroyed) controller.destroy()
    }

    private fun awaitScript(expected: String) {
        val end = System.currentTimeMillis() + 20_000
        while (webView.lastEvaluatedJavascript != expected && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            looper.idle()
        }
        assertEquals(expected, webView.lastEvaluatedJavascript)
    }

    private fun pressBack() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun unreachableServerCountsAttemptsEveryTwoSecondsUntilDestroyed() {
        awaitScript("setStatus(1)")
        looper.idleFor(Duration.ofMillis(2000))
        awaitScript("setStatus(2)")
        controller.destroy()
        looper.idleFor(Duration.ofMillis(2000))
        Thread.sleep(1000)
        looper.idle()
        assertEquals("setStatus(2)", webView.lastEvaluatedJavascript)
    }

    @Test
    fun backKeyGoesBackInTheWebViewElseClosesThePlayer() {
        webView.pushEntryToHistory("file:///android_asset/splash.html")
        webView.pushEntryToHistory("https://signage.example")
        pressBack()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        pressBack()
        assertEquals(1, webView.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun systemUiIsHiddenByFullscreenAndWhenFocusReturns() {
        val hidden = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        val decor = activity.window.decorView
        decor.systemUiVisibility = 0
        bridge.send("fullscreen")
        assertEquals(hidden, decor.systemUiVisibility and hidden)
        decor.systemUiVisibility = 0
        activity.onWindowFocusChanged(true)
        assertEquals(hidden, decor.systemUiVisibility and hidden)
    }

    @Test
    fun rebootAndShutdownSendTheirBroadcastsOnlyFromTheSignagePage() {
        open("https://elsewhere.example/")
        bridge.send("reboot")
        bridge.send("shutdown")
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        open("https://signage.example/today")
        bridge.send("reboot")
        bridge.send("shutdown")
        assertEquals(
            listOf("ads.android.setreboot.action", "ads.android.setpoweroff.action"),
            shadowOf(app).broadcastIntents.map { it.action }
        )
    }

    @Test
    fun powerScheduleStoresBothTimesAndBroadcastsTheOnTime() {
        bridge.send("power_schedule:19:00,22:00")
        assertEquals("19:00", prefs.getString(BridgeInterface.PREF_POWER_ON_TIME, null))
        assertEquals("2200", prefs.getString(BridgeInterface.PREF_POWER_OFF_TIME, null))
        val sent = shadowOf(app).broadcastIntents.single()
        assertEquals(BridgeInterface.ACTION_TURN_ON_TIME, sent.action)
        assertEquals("19", sent.getStringExtra("turnonhour"))
        assertEquals("00", sent.getStringExtra("turnonmin"))
    }

    @Test
    fun malformedPowerScheduleUnknownAndBlankCommandsDoNothing() {
        for (cmd in listOf("power_schedule:19:00", "power_schedule:1900,2200", "dance", " ", null)) bridge.send(cmd)
        bridge.send2("dance", "x")
        bridge.send2("", "x")
        assertTrue(prefs.all.isEmpty())
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun captureScreenHandsTheCallbackAJpegAtMost480Wide() {
        bridge.send("capture-screen")
        looper.idle()
        val prefix = "if(window.__captureScreenResult) window.__captureScreenResult('data:image/jpeg;base64,"
        val script = webView.lastEvaluatedJavascript
        assertTrue(script, script.startsWith(prefix))
        val jpeg = Base64.getDecoder().decode(script.removePrefix(prefix).removeSuffix("');"))
        assertEquals(480, ImageIO.read(ByteArrayInputStream(jpeg)).width)
    }

    @Test
    fun speakTextSpeaksOnlyWhenKoreanIsAvailable() {
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        bridge.send2("speak-text", "안녕하세요")
        assertNull(tts.lastSpokenText)

        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        bridge.send2("speak-text", "안녕하세요")
        assertEquals("안녕하세요", tts.lastSpokenText)
    }
}
