/*
 * Receives commands from JavaScript in the WebView and turns them into device actions: reboot,
 * shutdown, immersive mode, screen capture, speech and a power-on/off schedule. Both entry points
 * run on a WebView background thread. They reject blank input and any page that
 * MainActivity.isTrustedPage does not accept, and catch every Throwable so no error reaches the
 * page. Work that touches the UI is handed to MainActivity through runOnUiThread, while reboot,
 * shutdown and scheduling run directly against the application context.
 */
package kr.co.fenrirex.setopplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.util.Log
import android.webkit.JavascriptInterface
import com.android.rockchip.jarsample.KrizerApi
import java.lang.ref.WeakReference

/**
 * WebView 페이지가 `window.bridge.send(cmd)` 로 native 명령을 보내는
 * JavascriptInterface.
 *
 *   reboot               → 즉시 reboot
 *   shutdown             → 즉시 shutdown
 *   fullscreen           → 시스템 UI 숨김
 *   capture-screen       → WebView 가 도는 화면을 PixelCopy 로 캡쳐해 JS 콜백으로 전달
 *   power_schedule:ON,OFF → ON/OFF 예약. 형식은 "HH:MM,HH:MM" (예: "19:00,22:00")
 */
class BridgeInterface(activity: Activity) {

    /**
     * The application context outlives the activity, so device calls and preferences keep working.
     * The activity is held weakly so that the bridge, registered on the WebView, does not keep it
     * alive.
     */
    private val ctx: Context = activity.applicationContext
    private val activityRef = WeakReference(activity)

    @JavascriptInterface
    fun send(cmd: String?) {
        try {
            // The trust check runs on every call, so a command sent after the WebView has moved to
            // another origin is dropped without a log line.
            if (cmd.isNullOrBlank() || !fromTrustedPage()) return

            Log.d(TAG, "bridge.send: $cmd")

            when {
                cmd == CMD_REBOOT -> reboot()
                cmd == CMD_SHUTDOWN -> shutdown()
                cmd == CMD_FULLSCREEN -> hideSystemUi()
                cmd == CMD_CAPTURE_SCREEN -> captureScreen()
                // Prefix match: "power_schedule:19:00,22:00" passes "19:00,22:00" on to
                // setPowerSchedule.
                cmd.startsWith(CMD_POWER_SCHEDULE_PREFIX) ->
                    setPowerSchedule(cmd.removePrefix(CMD_POWER_SCHEDULE_PREFIX))
                else -> Log.w(TAG, "unknown bridge command: $cmd")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "bridge.send failed: $cmd", e)
        }
    }

    /**
     * 2-arg 채널. 현재 지원: `speak-text` (TTS 음성 출력).
     */
    @JavascriptInterface
    fun send2(channel: String?, data: String?) {
        try {
            if (channel.isNullOrBlank() || !fromTrustedPage()) return
            when (channel) {
                CMD_SPEAK_TEXT -> {
                    // A null payload ends the call, and nothing is spoken.
                    val text = data ?: return
                    val activity = activityRef.get() as? MainActivity ?: return
                    activity.runOnUiThread { activity.speakInternal(text) }
                }
                else -> Log.w(TAG, "unknown bridge.send2 channel: $channel")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "bridge.send2 failed: $channel", e)
        }
    }

    /**
     * False when the activity has been collected, is not a MainActivity, or reports an untrusted
     * page.
     */
    private fun fromTrustedPage(): Boolean = (activityRef.get() as? MainActivity)?.isTrustedPage() == true

    private fun reboot() {
        Log.d(TAG, "KrizerApi.rebootDevice")
        KrizerApi.rebootDevice(ctx)
    }

    private fun shutdown() {
        Log.d(TAG, "KrizerApi.shutdownDevice (완전 OFF)")
        KrizerApi.shutdownDevice(ctx)
    }

    private fun hideSystemUi() {
        val activity = activityRef.get() as? MainActivity ?: return
        activity.runOnUiThread { activity.hideSystemUi() }
    }

    private fun captureScreen() {
        val activity = activityRef.get() as? MainActivity ?: return
        activity.runOnUiThread { activity.captureScreenInternal() }
    }

    /**
     * "HH:MM,HH:MM" 형식의 인자를 켜짐/꺼짐 시간으로 적용. 켜짐 시간은 "HH:MM",
     * 꺼짐 시간은 ':' 를 뺀 "HHMM" 으로 SharedPreferences 에 저장하고,
     * 켜짐 시간을 broadcast 로 알린다.
     */
    private fun setPowerSchedule(arg: String) {
        // Example: for "19:00, 22:00" the parts trim to "19:00" and "22:00". The on time is stored
        // as "19:00" and the off time as "2200", and the broadcast carries hour "19" and minute
        // "00" as strings. Only the on time's shape is checked; the off time is stored as given,
        // minus its colons.
        val parts = arg.split(",")
        if (parts.size != 2) {
            Log.w(TAG, "power_schedule arg malformed: $arg")
            return
        }
        val onTime = parts[0].trim()
        val offTime = parts[1].trim()
        val onParts = onTime.split(":")
        // Returning before the edit means a malformed on time leaves the stored schedule untouched
        // and sends no broadcast.
        if (onParts.size != 2) return

        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putString(PREF_POWER_ON_TIME, onTime)
            .putString(PREF_POWER_OFF_TIME, offTime.replace(":", ""))
            .apply()

        // 켜짐 시/분을 broadcast 로 전달
        ctx.sendBroadcast(Intent(ACTION_TURN_ON_TIME).apply {
            putExtra("turnonhour", onParts[0])
            putExtra("turnonmin", onParts[1])
        })
    }

    companion object {
        const val TAG = "BridgeInterface"

        const val CMD_REBOOT = "reboot"
        const val CMD_SHUTDOWN = "shutdown"
        const val CMD_FULLSCREEN = "fullscreen"
        const val CMD_CAPTURE_SCREEN = "capture-screen"
        const val CMD_SPEAK_TEXT = "speak-text"
        const val CMD_POWER_SCHEDULE_PREFIX = "power_schedule:"

        const val PREF_POWER_ON_TIME = "POWERONTIME"
        const val PREF_POWER_OFF_TIME = "POWEROFFTIME"

        const val ACTION_TURN_ON_TIME = "rk.android.turnontime.action"
        const val ACTION_SLEEP = "rk.android.sleepmode.action"
        const val ACTION_REBOOT = "rk.android.rebooting.action"
    }
}
