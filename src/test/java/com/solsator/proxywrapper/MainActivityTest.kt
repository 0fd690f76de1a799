package com.solsator.proxywrapper

import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherStartsMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals("Proxy Wrapper v3.0.21", activity.supportActionBar!!.title)
        assertEquals("ЗАПУСТИТЬ", activity.findViewById<Button>(R.id.btnToggle).text.toString())
    }
}
