package com.solsator.proxywrapper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solsator.proxywrapper.databinding.ActivityAdvancedSettingsBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class AdvancedSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("sampledevproxywrapperPrefs", Context.MODE_PRIVATE)

    /** Main screen, then its bottom navigation to the advanced settings, as a user gets there. */
    private fun open(): Pair<MainActivity, AdvancedSettingsActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_advanced
        val intent = shadowOf(main).nextStartedActivity
        return main to Robolectric.buildActivity(AdvancedSettingsActivity::class.java, intent).setup().get()
    }

    private fun views(a: Activity) = ActivityAdvancedSettingsBinding.bind(a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun showsStoredOrDefaultValues_savesAndStartPassesThem() {
        prefs.edit().putString("FAKE_SNI", "sni.test").putBoolean("MANUAL_CMD_MODE", true)
            .putInt("VERBOSITY", 40).putInt("TUN2PROXY_DNS_STRATEGY", 0).commit()
        val (main, adv) = open()
        val v = views(adv)
        assertEquals("127.255.255.50:64518", v.etBindAddress.text.toString())
        assertEquals("sni.test", v.etFakeSni.text.toString())
        for (et in listOf(v.etAPIProxy, v.etUpstreamProxy, v.etBootstrapDns, v.etTestUrl, v.etApiAddress, v.etBindLoginPass, v.etCmdPreview))
            assertEquals("", et.text.toString())
        assertEquals(listOf(false, true, false, false, true, false, false),
            listOf(v.swSocksMode, v.swBypassLan, v.swEnableIpv6, v.swProxyOnly, v.swManualMode, v.swDisableAuth, v.swManualLoginPassword).map { it.isChecked })
        assertTrue(v.tilCmdPreview.isEnabled)
        assertFalse(v.tilLoginPass.isEnabled)
        assertEquals(4, v.spVerbosity.selectedItemPosition)
        assertEquals(0, v.spDnsStrategy.selectedItemPosition)

        // Bind address from the field's presets popup; the rest typed, switched and chosen.
        v.tilBindAddress.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(2))
        assertEquals("0.0.0.0:8080", v.etBindAddress.text.toString())
        v.etBootstrapDns.setText("tls://10.0.0.53")
        v.swSocksMode.performClick()
        assertEquals(adv.getString(R.string.adv_hint_bind_socks), v.tilBindAddress.hint.toString())
        v.swProxyOnly.performClick()
        assertFalse(v.swBypassLan.isEnabled)
        v.spVerbosity.setSelection(1)
        v.btnSave.performClick()
        assertEquals("Настройки сохранены", ShadowToast.getTextOfLatestToast())
        assertEquals("0.0.0.0:8080", prefs.getString("BIND_ADDRESS", null))
        assertEquals(10, prefs.getInt("VERBOSITY", 0))

        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        main.findViewById<Button>(R.id.btnToggle).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val extras = shadowOf(app).nextStartedService.extras!!
        assertEquals("0.0.0.0:8080", extras.getString("BIND_ADDRESS"))
        assertEquals("tls://10.0.0.53", extras.getString("BOOTSTRAP_DNS"))
        assertEquals("sni.test", extras.getString("FAKE_SNI"))
        assertTrue(extras.getBoolean("SOCKS_MODE"))
        assertTrue(extras.getBoolean("PROXY_ONLY"))
        assertTrue(extras.getBoolean("MANUAL_CMD_MODE"))
        assertTrue(extras.getBoolean("BYPASS_LAN"))
        assertEquals(10, extras.getInt("VERBOSITY"))
        assertEquals(0, extras.getInt("TUN2PROXY_DNS_STRATEGY"))
    }

    @Test
    fun authSwitchesExcludeEachOther_resetAsksThenRestoresDefaults_vpnConsentOnProxyOnlyOff() {
        val adv = open().second
        val v = views(adv)
        v.swDisableAuth.performClick()
        assertTrue(prefs.getBoolean("DISABLE_AUTH", false))
        v.swManualLoginPassword.performClick()
        assertFalse(v.swDisableAuth.isChecked)
        assertTrue(v.tilLoginPass.isEnabled)
        v.etBindLoginPass.setText("user:pass")
        v.swManualMode.performClick()
        assertTrue(v.tilCmdPreview.isEnabled)
        v.btnSave.performClick()
        assertEquals("user:pass", prefs.getString("STATIC_AUTH_CREDENTIALS", null))
        assertTrue(prefs.getBoolean("MANUAL_STATIC_AUTH", false))
        assertFalse(prefs.getBoolean("DISABLE_AUTH", true))

        // Switches are stored as soon as they are flipped.
        v.swBypassLan.performClick()
        v.swEnableIpv6.performClick()
        assertFalse(prefs.getBoolean("BYPASS_LAN", true))
        assertTrue(prefs.getBoolean("ENABLE_IPV6", false))
        // Proxy-only on, then off: VPN consent is asked; a refusal is told.
        v.swProxyOnly.performClick()
        v.swProxyOnly.performClick()
        val consent = shadowOf(adv).nextStartedActivityForResult
        shadowOf(adv).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Без разрешения VPN туннель не создастся", ShadowToast.getTextOfLatestToast())

        v.btnReset.performClick()
        assertEquals(adv.getString(R.string.adv_reset_message), message())
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("user:pass", prefs.getString("STATIC_AUTH_CREDENTIALS", null))
        v.btnReset.performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Restoring the switches with listeners detached writes nothing back.
        assertTrue(listOf("STATIC_AUTH_CREDENTIALS", "MANUAL_STATIC_AUTH", "MANUAL_CMD_MODE", "PROXY_ONLY", "BYPASS_LAN", "ENABLE_IPV6").none { prefs.contains(it) })
        assertEquals("", v.etBindLoginPass.text.toString())
        assertFalse(v.swManualLoginPassword.isChecked || v.swManualMode.isChecked || v.tilLoginPass.isEnabled)
        assertEquals("127.255.255.50:64518", v.etBindAddress.text.toString())
        assertEquals(2, v.spVerbosity.selectedItemPosition)
        assertEquals(1, v.spDnsStrategy.selectedItemPosition)
        assertTrue(v.swBypassLan.isChecked && !v.swEnableIpv6.isChecked)
    }

    @Test
    fun helpReadmeLicenceLinkAndNavigation() {
        val adv = open().second
        val v = views(adv)
        val helps = listOf(v.ivHelpSocksMode to R.string.adv_help_socks_text, v.ivHelpProxyOnly to R.string.adv_help_proxy_only_text,
            v.ivHelpBypassLan to R.string.adv_help_bypass_lan_text, v.ivHelpEnableIpv6 to R.string.adv_help_ipv6_text,
            v.ivHelpManualMode to R.string.adv_help_manual_text, v.ivHelpDnsStrategy to R.string.adv_help_dns_text)
        for ((icon, text) in helps) {
            icon.performClick()
            assertEquals(adv.getString(text), message())
        }
        for ((icon, text) in helps.filterIndexed { i, _ -> i != 2 && i != 3 }) {
            assertTrue(icon.performLongClick())
            assertEquals(adv.getString(text), message())
        }

        v.btnShowReadme.performClick()
        assertEquals(View.VISIBLE, v.cvReadmeContainer.visibility)
        assertEquals(adv.getString(R.string.adv_readme_text), v.tvReadmeContent.text.toString())
        v.btnShowReadme.performClick()
        assertEquals(View.GONE, v.cvReadmeContainer.visibility)

        v.btnLicense.performClick()
        assertEquals("Лицензия", dialog().findViewById<TextView>(R.id.tvDialogTitle)!!.text.toString())
        assertEquals(adv.getString(R.string.adv_license_text), dialog().findViewById<TextView>(R.id.tvDialogText)!!.text.toString())

        v.btnGithubLink.performClick()
        val link = shadowOf(adv).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(adv.getString(R.string.adv_link_url), link.dataString)

        val nav = v.bottomNavigation
        for ((item, target) in listOf(R.id.nav_home to MainActivity::class, R.id.nav_app_log to LogsActivity::class, R.id.nav_routing to RoutingActivity::class)) {
            nav.selectedItemId = item
            val started = shadowOf(adv).nextStartedActivity
            assertEquals(target.java.name, started.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.flags)
            assertEquals(R.id.nav_advanced, nav.selectedItemId)
        }
    }
}
