/*
 * Robolectric tests of the main screen: defaults on launch, saving and restoring settings, the
 * start path through VPN consent and notification permission, and the locked inputs while the
 * service runs. They also cover the menu actions, the twelve-line log preview, the kill broadcast
 * and bottom navigation. Each test launches through the package's launcher intent and idles the
 * main looper after clicks and broadcasts so posted work and receivers finish first. State is
 * shared with the activity through device-protected prefs and ServiceState, which tests seed
 * before launch to set what the screen reads at creation.
 */
package com.solsator.proxywrapper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.PopupMenu
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use opens the preferences anew instead of holding one instance across the
     * test.
     */
    private val prefs get() = app.createDeviceProtectedStorageContext().getSharedPreferences("sampledevproxywrapperPrefs", Context.MODE_PRIVATE)

    private fun launch(): ActivityController<MainActivity> {
        // Uses the launcher intent, so MainActivity must be the package's launcher entry or
        // requireNotNull throws.
        val intent = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Each click is followed by idling the main looper, so handlers and dialogs it posts have run
     * before the next assertion.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun launcherStartsMainScreenStopped() {
        val activity = launch().get()
        assertEquals("Proxy Wrapper v3.0.21", activity.supportActionBar!!.title)
        assertEquals("ЗАПУСТИТЬ", activity.text(R.id.btnToggle))
        assertEquals(0x7f0901a4, activity.findViewById<RadioGroup>(R.id.rgCountry).checkedRadioButtonId)
        assertEquals("9.9.9.9", activity.text(R.id.etDns))
        assertTrue(activity.findViewById<View>(R.id.btnSelectApps).isEnabled)
    }

    @Test
    fun settingsAreStoredAndSurviveReopening() {
        val controller = launch()
        val activity = controller.get()
        activity.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val google = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == "8.8.4.4 (Google)" }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(google)
        assertEquals("8.8.4.4", activity.text(R.id.etDns))
        activity.findViewById<Spinner>(R.id.spAppMode).setSelection(2)
        activity.click(R.id.rbAsia)
        // The screen is taken all the way to destroy before prefs are read, so these values must
        // be stored by then.
        controller.pause().stop().destroy()

        assertEquals(R.id.rbAsia, prefs.getInt("COUNTRY_ID", 0))
        assertEquals(0x7f0901a3, prefs.getInt("COUNTRY_ID", 0))
        assertEquals("8.8.4.4", prefs.getString("DNS", null))
        assertEquals(2, prefs.getInt("PROXY_APP_MODE", 0))
        val again = launch().get()
        assertEquals(R.id.rbAsia, again.findViewById<RadioGroup>(R.id.rgCountry).checkedRadioButtonId)
        assertEquals("8.8.4.4", again.text(R.id.etDns))
        assertEquals(2, again.findViewById<Spinner>(R.id.spAppMode).selectedItemPosition)
    }

    @Test
    fun toggleAsksForConsentThenStartsServiceWithSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // BIND_ADDRESS, ROUTE_MODE and APPS are seeded in prefs only, yet each reaches the start
        // intent, so the toggle reads them from prefs.
        prefs.edit().putString("BIND_ADDRESS", "127.0.0.1:1080").putInt("ROUTE_MODE", 1)
            .putStringSet("APPS", setOf("org.example.one")).commit()
        val activity = launch().get()
        activity.findViewById<TextInputEditText>(R.id.etDns).setText("")
        activity.click(R.id.rbAmerica)

        // A non-null prepare intent means consent is still needed: the toggle starts it for a
        // result and starts no service until RESULT_OK comes back.
        ShadowVpnService.setPrepareResult(Intent("com.android.vpndialogs.ConfirmDialog"))
        activity.click(R.id.btnToggle)
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.android.vpndialogs.ConfirmDialog", consent.intent.action)
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        idle()

        val start = shadowOf(app).nextStartedService
        assertEquals(ProxyVpnService::class.java.name, start.component!!.className)
        assertEquals("AM", start.getStringExtra("COUNTRY"))
        assertEquals("9.9.9.9", start.getStringExtra("DNS"))
        assertEquals(listOf("org.example.one"), start.getStringArrayListExtra("ALLOWED_APPS"))
        assertEquals("127.0.0.1:1080", start.getStringExtra("BIND_ADDRESS"))
        assertEquals(1, start.getIntExtra("ROUTE_MODE", -1))
        // VERBOSITY 20 and BYPASS_LAN true were never set in this test, so they are the defaults
        // the start intent carries.
        assertEquals(20, start.getIntExtra("VERBOSITY", -1))
        assertTrue(start.getBooleanExtra("BYPASS_LAN", false))

        // refused consent: a toast and no start
        activity.click(R.id.btnToggle)
        val again = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("Без разрешения VPN туннель не создастся", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun proxyOnlyAsksFirstAndDeniedNotificationsStopTheStart() {
        // With consent already given and PROXY_ONLY set, the first press only asks for
        // notification permission, and the second press shows a confirmation dialog; the service
        // starts only from its positive button.
        ShadowVpnService.setPrepareResult(null)
        prefs.edit().putBoolean("PROXY_ONLY", true).commit()
        val activity = launch().get()
        activity.click(R.id.btnToggle) // notification permission asked first
        shadowOf(activity).lastRequestedPermission.let {
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), it.requestedPermissions.toList())
        }
        assertNull(ShadowDialog.getLatestDialog())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.click(R.id.btnToggle)
        assertNull(shadowOf(app).nextStartedService)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra("PROXY_ONLY", false))
    }

    @Test
    fun runningStateStopsAndLocksInputs() {
        // The state is written before launch, so the screen reads it at creation and comes up in
        // its running layout.
        ServiceState.setState(app, "CONNECTED")
        val activity = launch().get()
        assertEquals("ОСТАНОВИТЬ", activity.text(R.id.btnToggle))
        assertFalse(activity.findViewById<View>(R.id.etDns).isEnabled)
        assertFalse(activity.findViewById<View>(R.id.rbAsia).isEnabled)
        assertFalse(activity.findViewById<View>(R.id.btnSelectApps).isEnabled)
        activity.click(R.id.btnToggle)
        // While running, the toggle sends the STOP_VPN action to the service instead of starting
        // it.
        assertEquals("STOP_VPN", shadowOf(app).nextStartedService.action)

        ServiceState.setState(app, "STOPPED")
        // STATUS_UPDATE makes the screen re-read ServiceState; with STOPPED it unlocks inputs and
        // resets the button label.
        app.sendBroadcast(Intent("STATUS_UPDATE").setPackage(app.packageName))
        idle()
        assertEquals("ЗАПУСТИТЬ", activity.text(R.id.btnToggle))
        assertTrue(activity.findViewById<View>(R.id.rbAsia).isEnabled)
    }

    @Test
    fun menuAsksForVpnConsentOrBatteryExemption() {
        val activity = launch().get()
        // With the default prepare result a consent activity is started; an OK result only shows a
        // toast and starts no service.
        shadowOf(activity).clickMenuItem(R.id.action_vpn_permission)
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals("Разрешение на VPN получено", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        ShadowVpnService.setPrepareResult(null)
        // With consent already given, the same menu action toasts without starting anything.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_vpn_permission))
        assertEquals("Разрешение на VPN уже есть", ShadowToast.getTextOfLatestToast())

        shadowOf(activity).clickMenuItem(R.id.action_battery_optimization)
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The battery request targets this app through a package: URI.
        assertEquals("package:${app.packageName}", battery.dataString)
        // Once the exemption is on, the same item only toasts instead of opening the settings
        // screen.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(activity).clickMenuItem(R.id.action_battery_optimization)
        assertEquals("Оптимизация батареи уже отключена", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logPreviewKeepsNewestTwelveLinesAndKillFinishes() {
        val activity = launch().get()
        for (i in 1..13) app.sendBroadcast(Intent("UPDATE_LOG").putExtra("log", "line $i").setPackage(app.packageName))
        idle()
        val lines = activity.text(R.id.tvLogPreview).lines()
        assertEquals(12, lines.size)
        assertTrue(lines.first().endsWith("] line 2"))
        assertTrue(lines.last().matches(Regex("""\[\d\d:\d\d:\d\d] line 13""")))

        // ACTION_KILL_APP makes the main screen finish itself.
        app.sendBroadcast(Intent("ACTION_KILL_APP").setPackage(app.packageName))
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bottomNavigationOpensEachScreenAndKeepsHome() {
        val activity = launch().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Each item starts its own screen, but home stays selected on the main screen, so
        // returning to it shows home.
        for ((item, screen) in listOf(R.id.nav_app_log to LogsActivity::class.java,
            R.id.nav_advanced to AdvancedSettingsActivity::class.java, R.id.nav_routing to RoutingActivity::class.java)) {
            nav.selectedItemId = item
            idle()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertEquals(R.id.nav_home, nav.selectedItemId)
        }
    }
}
