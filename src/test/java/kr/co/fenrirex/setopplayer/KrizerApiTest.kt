package kr.co.fenrirex.setopplayer

import android.content.Intent
import android.provider.Settings
import com.android.rockchip.jarsample.KrizerApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KrizerApiTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The action and every extra, compared with its type: "07" is not 7. */
    private fun assertSent(sent: Intent, action: String, vararg extras: Pair<String, Any>) {
        assertEquals(action, sent.action)
        assertEquals(extras.toMap(), sent.extras!!.keySet().associateWith { @Suppress("DEPRECATION") sent.extras!!.get(it) })
    }

    @Test
    fun broadcastsCarryTheExactKeysAndTypesTheReceiversRead() {
        KrizerApi.setPowerOnTime(app, "07", "30", "1,2", true)
        KrizerApi.setPowerOffTime(app, "22", "05", "0,6", false)
        KrizerApi.setReboot(app, "03", "15", true)
        KrizerApi.setStaticIp(app, "ip", "gw", "mask", "d1", "d2")
        KrizerApi.controlScreenBrightness(app, "128")
        KrizerApi.controlGpioA0Set(app, "1")
        KrizerApi.rotation(app, "2")
        val sent = shadowOf(app).broadcastIntents
        assertEquals(7, sent.size)
        assertSent(sent[0], "rk.android.turnontime.action",
            "turnonhour" to "07", "turnonmin" to "30", "onWeek" to "1,2", "turnonenable" to true)
        assertSent(sent[1], "rk.android.turnofftime.action",
            "offHour" to "22", "offMin" to "05", "offWeek" to "0,6", "enable" to false)
        assertSent(sent[2], "rk.android.reboottime.action",
            "rebootHour" to "03", "rebootMin" to "15", "rebootEnable" to true)
        assertSent(sent[3], "com.itemp.adb.static.ip",
            "ipAddr" to "ip", "gateway" to "gw", "netMask" to "mask", "dns1" to "d1", "dns2" to "d2")
        assertSent(sent[4], "android.intent.item.brightness", "value" to "128")
        assertSent(sent[5], "android.intent.item.gpio.a0.set", "value" to "1")
        assertSent(sent[6], "com.itemp.orierntion.changer", "orierntion" to "2")
    }

    @Test
    fun installBlockBundlesTheNamesAndModeOnlyWhenThereAreNames() {
        KrizerApi.intallBlock(app, arrayOf("a.b", "c.d"), KrizerApi.WHITELIST_MODE)
        KrizerApi.intallBlock(app, arrayOf(), KrizerApi.BLACKLIST_MODE)
        val (named, empty) = shadowOf(app).broadcastIntents
        val bundle = named.getBundleExtra("intallBlock")!!
        assertEquals("a.b;c.d;", bundle.getString("intallBlockPackages"))
        assertEquals(KrizerApi.WHITELIST_MODE, bundle.getInt("intallBlockMode", -1))
        assertEquals("rk.android.setinstallpackage.action", empty.action)
        assertFalse(empty.hasExtra("intallBlock"))
    }

    @Test
    fun gpioA0ReportsTheFailedReadWhenTheGpioFileIsMissing() {
        assertEquals("1024", KrizerApi.read_gpioA0())
    }

    @Test
    fun systemSwitchesStoreOneAndZero() {
        val resolver = app.contentResolver
        KrizerApi.autoLogCatch(app, true)
        KrizerApi.cleanSystemAuto(app, false)
        assertEquals(1, Settings.System.getInt(resolver, "auto_catch_system_log"))
        assertEquals(0, Settings.System.getInt(resolver, "clear_system_cache"))
        KrizerApi.autoLogCatch(app, false)
        KrizerApi.cleanSystemAuto(app, true)
        assertEquals(0, Settings.System.getInt(resolver, "auto_catch_system_log"))
        assertEquals(1, Settings.System.getInt(resolver, "clear_system_cache"))
    }
}
