/*
 * Starts the main activity five seconds after the device finishes booting or after this app's
 * package is replaced. onReceive checks the broadcast action and calls goAsync so the broadcast
 * stays open. It then posts the launch to the main looper, and the posted block ends the broadcast
 * with finish once the launch has been tried. startMainActivity sends the launch intent and logs
 * any failure instead of throwing.
 */
package kr.co.fenrirex.setopplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Received intent: ${intent.action}")
        when (intent.action) {
            // Any other action falls through the when and is ignored.
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> {
                // Launch MainActivity after a 5 second delay, keeping the broadcast alive until then
                val pending = goAsync()
                Handler(Looper.getMainLooper()).postDelayed({
                    startMainActivity(context)
                    pending.finish()
                }, 5000)
            }
        }
    }

    private fun startMainActivity(context: Context) {
        try {
            // A context that is not an activity needs NEW_TASK to start an activity, and
            // CLEAR_TASK with it drops any existing task so the activity always starts fresh.
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            context.startActivity(launchIntent)
            Log.d(TAG, "Started MainActivity")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start activity", e)
        }
    }

    companion object {
        private const val TAG = "BootReceiver"
    }
}
