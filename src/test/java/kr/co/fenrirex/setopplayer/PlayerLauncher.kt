package kr.co.fenrirex.setopplayer

import android.app.Service
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The start command's host, not a test (the plain test run skips it): plays the device for the player under
 * Robolectric for `player.seconds` (20 by default) of real time. See README, "Start".
 */
@RunWith(RobolectricTestRunner::class)
class PlayerLauncher {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("[device] starting ${launch.component!!.className}")
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).create()
        val webView = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        var url: String? = shadowOf(webView).lastLoadedUrl
        println("[device] WebView loaded $url")
        controller.start().postCreate(null).resume().visible()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + System.getProperty("player.seconds", "20").toLong() * 1000
        var script: String? = null
        while (System.currentTimeMillis() < end) {
            if (shadowOf(webView).lastLoadedUrl != url) {
                url = shadowOf(webView).lastLoadedUrl
                println("[device] WebView loaded $url")
            }
            if (shadowOf(webView).lastEvaluatedJavascript != script) {
                script = shadowOf(webView).lastEvaluatedJavascript
                println("[device] WebView ran $script")
            }
            generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
                println("[device] starting service ${intent.component!!.className}")
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                Robolectric.buildService(type, intent).create().startCommand(0, 1)
            }
            Thread.sleep(100)
            looper.idleFor(Duration.ofMillis(100))
        }
        println("[device] stopping the player")
        controller.pause().stop().destroy()
    }
}
