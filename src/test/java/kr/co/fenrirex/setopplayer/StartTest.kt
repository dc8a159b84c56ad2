package kr.co.fenrirex.setopplayer

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.preference.PreferenceManager
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launcherIntentStartsThePlayer() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = controller.get()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals("file:///android_asset/splash.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("bridge") is BridgeInterface)
        assertEquals(SetopService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        controller.destroy()
    }

    @Test
    fun serviceRunsInForegroundAndSleepsAtTheOffTime() {
        val service = Robolectric.buildService(SetopService::class.java).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_launcher, notification.smallIcon.resId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))

        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val format = SimpleDateFormat("HHmm", Locale.US)
        val now = format.format(Date())
        prefs.edit().putString(BridgeInterface.PREF_POWER_OFF_TIME, format.format(Date(System.currentTimeMillis() + 60_000))).apply()
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == BridgeInterface.ACTION_SLEEP })

        prefs.edit().putString(BridgeInterface.PREF_POWER_OFF_TIME, now).apply()
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == BridgeInterface.ACTION_SLEEP })
    }
}
