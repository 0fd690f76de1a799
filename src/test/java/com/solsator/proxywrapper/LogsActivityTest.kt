/*
 * A Robolectric test of the log screen, reached through the main screen's bottom navigation. It
 * feeds the screen UPDATE_LOG broadcasts and checks that lines are timestamped and joined, that
 * copy puts the text on the clipboard, that clear empties it, and that the home item brings
 * MainActivity forward. Broadcasts are sent with the app's own package and the main looper is
 * idled after each, so the screen's receiver runs before any assertion.
 */
package com.solsator.proxywrapper

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LogsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun openLogs(): LogsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the log item makes MainActivity start LogsActivity; that started intent is
        // then used to build the log screen under test.
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_app_log
        return Robolectric.buildActivity(LogsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun send(intent: Intent) {
        // Setting the package makes the broadcast explicit, so a receiver registered as not
        // exported still gets it.
        app.sendBroadcast(intent.setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsCopiesClearsLogAndLeadsHome() {
        val logs = openLogs()
        send(Intent("UPDATE_LOG").putExtra("log", "first"))
        send(Intent("UPDATE_LOG").putExtra("log", "second"))
        val tv = logs.findViewById<TextView>(R.id.tv_log)
        val text = tv.text.toString()
        // Each line is prefixed with an [HH:MM:SS] stamp and lines are joined by newlines, in
        // arrival order.
        assertTrue(text, text.matches(Regex("\\[\\d\\d:\\d\\d:\\d\\d] first\n\\[\\d\\d:\\d\\d:\\d\\d] second")))

        logs.findViewById<Button>(R.id.btn_copy_log).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(text, clip.getItemAt(0).text.toString())
        // Copying also shows a confirmation toast with this fixed text.
        assertEquals("Журнал скопирован", ShadowToast.getTextOfLatestToast())

        logs.findViewById<Button>(R.id.btn_clear_log).performClick()
        // Clearing empties the TextView in place; the same view object is read again.
        assertEquals("", tv.text.toString())

        val nav = logs.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(R.id.nav_app_log, nav.selectedItemId)
        nav.selectedItemId = R.id.nav_home
        val home = shadowOf(logs).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // Home is reached by starting MainActivity with REORDER_TO_FRONT, which brings the
        // existing instance forward rather than stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, home.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    }

    @Test
    fun ignoresBroadcastWithoutLogLine() {
        val logs = openLogs()
        // A broadcast with no "log" extra adds nothing, not even a timestamp.
        send(Intent("UPDATE_LOG").putExtra("other", "x"))
        assertEquals("", logs.findViewById<TextView>(R.id.tv_log).text.toString())
    }
}
