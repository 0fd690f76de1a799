/*
 * A Robolectric test that drives the app picker end to end. It installs fake launcher packages in
 * the shadow PackageManager, opens the picker from MainActivity and checks how rows are labelled
 * and sorted. It then checks that ticking rows writes the APPS set into device-protected prefs,
 * and that the toggle forwards that set as ALLOWED_APPS in the service start intent. openList must
 * be called after the main screen is set up, because it clicks that screen's button and builds the
 * picker from the intent that the click started.
 */
package com.solsator.proxywrapper

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import com.solsator.proxywrapper.databinding.ItemAppBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedLooper
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class AppSelectionActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the same device-protected preferences file the activities use, read back directly to
     * see what ticking stored.
     */
    private val prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("sampledevproxywrapperPrefs", Context.MODE_PRIVATE)

    private fun install(pkg: String, label: String, vararg activities: String) {
        val pm = shadowOf(app.packageManager)
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        for (name in activities) {
            val cn = ComponentName(pkg, name)
            pm.addActivityIfNotPresent(cn)
            pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /** Opens the list from the main screen and waits for the loading thread to hand it over. */
    private fun openList(main: MainActivity): List<ItemAppBinding> {
        main.findViewById<Button>(R.id.btnSelectApps).performClick()
        val sel = Robolectric.buildActivity(AppSelectionActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The first idle runs what setup posted. poll then waits up to 10 seconds for the loading
        // thread to post back, and the second idle runs that posted work, so the rows exist before
        // they are read.
        val looper = shadowOf(Looper.getMainLooper()) as ShadowPausedLooper
        looper.idle()
        looper.poll(10_000)
        looper.idle()
        val list = sel.findViewById<ListView>(R.id.lvApps)
        // Each child of the ListView that has been laid out is bound back to its row binding so
        // its name, package and checkbox can be read.
        return (0 until list.childCount).map { ItemAppBinding.bind(list.getChildAt(it)) }
    }

    @Test
    fun selectedAppsAreSavedAndPassedToService() {
        install("com.example.mail", "Mail", "Main")
        install("com.example.browser", "browser", "Main", "Incognito")
        install("com.example.camera", "Camera", "Main")
        val mainCtl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainCtl.get()

        var rows = openList(main)
        // The lowercase "browser" comes before "Camera", so the picker's order ignores case; a
        // case-sensitive sort would put it last.
        assertEquals(listOf("browser", "Camera", "Mail"), rows.map { it.appName.text.toString() })
        assertEquals(listOf("com.example.browser", "com.example.camera", "com.example.mail"), rows.map { it.appPkg.text.toString() })
        rows[0].appCheck.performClick()
        rows[2].appCheck.performClick()
        val chosen = setOf("com.example.browser", "com.example.mail")
        // Each click saves at once: with no further step, the prefs already hold exactly the two
        // ticked packages.
        assertEquals(chosen, prefs.getStringSet("APPS", null))

        // Cycles the main screen through pause and resume after the picker changed the prefs,
        // before the toggle is pressed.
        mainCtl.pause().resume()
        // A null prepare result means VPN consent is already given, and notifications are granted,
        // so the toggle goes straight to starting the service.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        main.findViewById<Button>(R.id.btnToggle).performClick()
        assertEquals(chosen, shadowOf(app).nextStartedService.getStringArrayListExtra("ALLOWED_APPS")!!.toSet())

        rows = openList(main)
        // Reopening the picker restores the saved ticks for browser and mail from the prefs.
        assertEquals(listOf(true, false, true), rows.map { it.appCheck.isChecked })
        rows[0].appCheck.performClick()
        rows[2].appCheck.performClick()
        // Unticking both rows removes the APPS key rather than leaving an empty set.
        assertFalse(prefs.contains("APPS"))
    }
}
