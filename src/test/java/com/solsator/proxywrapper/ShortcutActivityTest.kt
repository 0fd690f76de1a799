/*
 * Starts ShortcutActivity with each toggle action and checks the service intent it sends, built
 * from stored preferences and the last country checked on the main screen. choose() runs
 * MainActivity through its whole lifecycle so the choice is stored before the shortcut runs. Each
 * assertion takes the next started service from the application shadow, and a null there means
 * nothing was started.
 */
package com.solsator.proxywrapper

import android.content.Context
import android.content.Intent
import android.view.View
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ShortcutActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.createDeviceProtectedStorageContext()
        .getSharedPreferences("sampledevproxywrapperPrefs", Context.MODE_PRIVATE)
    /**
     * Only these two actions start anything; any other action finishes without a start.
     */
    private val vpn = "com.sampledev.proxywrapper.ACTION_TOGGLE_VPN"
    private val proxy = "com.sampledev.proxywrapper.ACTION_TOGGLE_PROXY"

    private fun run(action: String) = Robolectric.buildActivity(
        ShortcutActivity::class.java, Intent(action).setClass(app, ShortcutActivity::class.java)
    ).setup().get()

    /** Checks the countries in turn on the main screen, which stores the last one. */
    private fun choose(vararg countries: Int) {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        for (id in countries) main.get().findViewById<View>(id).performClick()
        // Taking the activity to destroy means anything it stores on leaving is written before the
        // shortcut reads it.
        main.pause().stop().destroy()
    }

    @Test
    fun vpnShortcutStartsServiceWithStoredSettings() {
        // A null prepare result stands for VPN consent already given.
        ShadowVpnService.setPrepareResult(null)
        choose(R.id.rbAsia)
        prefs.edit().putString("DNS", "")
            .putString("CUSTOM_BYPASS_ROUTES", "10.0.0.0/8").putInt("ROUTE_MODE", 1).commit()
        // The activity finishes itself once it has dispatched the action.
        assertTrue(run(vpn).isFinishing)
        val start = shadowOf(app).nextStartedService
        assertEquals(ProxyVpnService::class.java.name, start.component!!.className)
        assertEquals("AS", start.getStringExtra("COUNTRY"))
        assertEquals("8.8.4.4", start.getStringExtra("DNS"))
        assertEquals("10.0.0.0/8", start.getStringExtra("CUSTOM_BYPASS_ROUTES"))
        assertEquals(1, start.getIntExtra("ROUTE_MODE", -1))
        // The default is true, so this only passes when the extra is set to false explicitly.
        assertFalse(start.getBooleanExtra("PROXY_ONLY", true))
        assertEquals("Запуск локального VPN...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun proxyShortcutNeedsNoConsentAndStoresMode() {
        choose(R.id.rbAmerica)
        // No prepare result is set, yet the proxy action still starts, and it also stores
        // PROXY_ONLY as true.
        run(proxy)
        val start = shadowOf(app).nextStartedService
        assertTrue(start.getBooleanExtra("PROXY_ONLY", false))
        assertEquals("AM", start.getStringExtra("COUNTRY"))
        assertTrue(prefs.getBoolean("PROXY_ONLY", false))
        assertEquals("Запуск Прокси...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun europeChosenOrNoneStoredGivesEurope() {
        for (stored in listOf(true, false)) {
            // First pass: Asia and then Europe are checked, so the last click wins. Second pass:
            // cleared preferences still give EU.
            if (stored) choose(R.id.rbAsia, R.id.rbEurope) else prefs.edit().clear().commit()
            run(proxy)
            assertEquals("EU", shadowOf(app).nextStartedService.getStringExtra("COUNTRY"))
        }
    }

    @Test
    fun withoutConsentRunningOrUnknownActionNothingStarts() {
        // With no null prepare result set, consent is missing: nothing starts and a toast asks the
        // user to open the app.
        run(vpn)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("Откройте приложение для выдачи разрешения на VPN", ShadowToast.getTextOfLatestToast())

        assertTrue(run("other").isFinishing)
        assertNull(shadowOf(app).nextStartedService)

        // While the state is CONNECTED, either shortcut sends STOP_VPN instead of a start.
        ServiceState.setState(app, "CONNECTED")
        for (action in listOf(vpn, proxy)) {
            run(action)
            assertEquals("STOP_VPN", shadowOf(app).nextStartedService.action)
        }
    }
}
