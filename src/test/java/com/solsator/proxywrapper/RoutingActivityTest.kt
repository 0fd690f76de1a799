/*
 * Drives the routing screen the way a user reaches it, from MainActivity's bottom navigation, and
 * checks that edits, presets, imports and resets land in the device-protected preferences and then
 * in the service start intent. Each test must call openRouting first, because it sets main, which
 * the first test later uses to press the toggle. import() plays the document picker by sending a
 * file URI back as the activity result. idle() drains the main looper so posted work is done
 * before each assertion.
 */
package com.solsator.proxywrapper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RoutingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Assertions read this file from device-protected storage, so only values stored there under
     * this name are seen.
     */
    private val prefs = app.createDeviceProtectedStorageContext()
        .getSharedPreferences("sampledevproxywrapperPrefs", Context.MODE_PRIVATE)
    /**
     * Set by openRouting; reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity

    // The user's way in: the main screen's bottom navigation.
    private fun openRouting(): RoutingActivity {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_routing
        // Takes the intent the navigation started, so the routing activity is built from the same
        // intent the app sent.
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(RoutingActivity::class.java, intent).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun RoutingActivity.field() = findViewById<TextInputEditText>(R.id.etCustomRoutes)
    private fun RoutingActivity.click(id: Int) = findViewById<Button>(id).performClick()
    /**
     * Null means the key was never written, which differs from the empty string a reset stores.
     */
    private fun routes() = prefs.getString("CUSTOM_BYPASS_ROUTES", null)

    // The import button launches the document picker; the picked file comes back as its result.
    private fun import(a: RoutingActivity, file: File) {
        a.click(R.id.btnImportRoutes)
        // Takes the picker request; receiveResult needs its intent to deliver the result back to
        // the activity's result handler.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test
    fun editedRoutesAndModeReachTheServiceStart() {
        val a = openRouting()
        val til = a.findViewById<TextInputLayout>(R.id.tilCustomRoutes)
        // typed key by key: the field keeps each half-typed entry
        for (c in "10.0.0.0/8, 1.2.3.4;bad") a.field().append(c.toString())
        idle()
        assertEquals("10.0.0.0/8, 1.2.3.4;bad", a.field().text.toString())
        // The visible text stays as typed, while the error names the bad token.
        assertTrue(til.error.toString(), til.error.toString().contains("bad"))
        assertEquals("10.0.0.0/8\n1.2.3.4/32", routes())

        // Position 1 stores ROUTE_MODE 1 and switches the field hint to the include text.
        a.findViewById<Spinner>(R.id.spinnerRouteMode).setSelection(1)
        idle()
        assertEquals(1, prefs.getInt("ROUTE_MODE", -1))
        assertEquals(a.getString(R.string.hint_custom_routes_include), til.hint.toString())

        // A null prepare result means VPN consent is already held, and the granted notification
        // permission lets the toggle go straight to starting the service.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The toggle on the main screen built in openRouting reads the mode and routes just saved.
        main.findViewById<Button>(R.id.btnToggle).performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(1, start.getIntExtra("ROUTE_MODE", -1))
        assertEquals("10.0.0.0/8\n1.2.3.4/32", start.getStringExtra("CUSTOM_BYPASS_ROUTES"))
    }

    @Test
    fun presetImportResetHelpAndNavigation() {
        val a = openRouting()
        a.click(R.id.btnLoadPreset)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the menu listener directly with the item at index 1; the field and the stored
        // routes must both equal that preset's string.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        idle()
        assertEquals(a.getString(R.string.preset_telegram), a.field().text.toString())
        assertTrue(a.field().text!!.contains("149.154.160.0/20"))
        assertEquals(a.getString(R.string.preset_telegram), routes())

        // import: BOM, CRLF lines and a bad token
        val file = File(app.filesDir, "routes.txt")
        file.writeText("\uFEFF91.108.4.0/22\r\n8.8.8.8\r\nzzz\r\n")
        import(a, file)
        assertEquals("91.108.4.0/22\n8.8.8.8/32", a.field().text.toString())
        assertEquals("91.108.4.0/22\n8.8.8.8/32", routes())
        assertEquals("CIDR список загружен", ShadowToast.getTextOfLatestToast())

        // reset asks first
        a.click(R.id.btnResetDefaults)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Showing the dialog alone changes nothing stored.
        assertEquals("91.108.4.0/22\n8.8.8.8/32", routes())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming stores an empty string rather than removing the key, sets ROUTE_MODE to 0 and
        // clears the field.
        assertEquals("", routes())
        assertEquals(0, prefs.getInt("ROUTE_MODE", -1))
        assertEquals("", a.field().text.toString())

        val help = a.findViewById<android.view.View>(R.id.ivHelpRouteMode)
        help.performClick()
        val first = ShadowDialog.getLatestDialog()
        assertTrue(first.isShowing)
        first.dismiss()
        help.performLongClick()
        // A long click opens a new help dialog of its own rather than showing the dismissed one
        // again.
        assertNotSame(first, ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        val nav = a.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        nav.selectedItemId = R.id.navigation_settings
        // The settings item leads to MainActivity and the logs item to LogsActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        nav.selectedItemId = R.id.navigation_logs
        assertEquals(LogsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun unreadableImportKeepsTheListAndSaysSo() {
        val a = openRouting()
        a.field().setText("10.0.0.0/8")
        idle()
        import(a, File(app.filesDir, "missing.txt"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка загрузки файла"))
        // The failed read leaves the stored list as it was.
        assertEquals("10.0.0.0/8", routes())
    }
}
