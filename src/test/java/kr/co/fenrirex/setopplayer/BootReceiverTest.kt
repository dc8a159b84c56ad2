package kr.co.fenrirex.setopplayer

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun eachBootActionStartsThePlayerFiveSecondsLater() {
        val actions = listOf(
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON"
        )
        for (action in actions) {
            app.sendBroadcast(Intent(action))
            looper.idleFor(Duration.ofMillis(4999))
            assertNull(action, shadowOf(app).nextStartedActivity)
            looper.idleFor(Duration.ofMillis(1))
            val started = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            assertEquals(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.flags
            )
        }
    }

    @Test
    fun otherActionsStartNothing() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        looper.idleFor(Duration.ofSeconds(10))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
