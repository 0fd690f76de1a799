/*
 * A Robolectric test of the quick settings tile. It checks that the tile mirrors ServiceState and
 * that a tap launches ShortcutActivity with a toggle action chosen from the stored PROXY_ONLY
 * flag. The system side of the tile is faked with a dynamic proxy that captures the PendingIntent
 * each tap hands over. Each captured PendingIntent is then fired to see which activity and action
 * it carries.
 */
package com.solsator.proxywrapper

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ProxyTileServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun tileShowsStateAndTapTogglesTheStoredMode() {
        // With nothing stored in ServiceState yet, the tile starts inactive; after CONNECTED is
        // written, the next onStartListening turns it active.
        val tile = Robolectric.buildService(ProxyTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("Proxy Wrapper", tile.qsTile.label)
        ServiceState.setState(app, "CONNECTED")
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        // The system side of an unbound tile: records the PendingIntent the tap hands over (API 34+).
        val sent = ArrayList<PendingIntent>()
        // A java.lang.reflect.Proxy stands in for the hidden IQSService interface: startActivity
        // calls record their second argument, the PendingIntent, and every call returns null.
        val qs = Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(Class.forName("android.service.quicksettings.IQSService"))) { _, m, args ->
            if (m.name == "startActivity") sent.add(args[1] as PendingIntent); null
        }
        // The TileService's private mService field is replaced by reflection so onClick talks to
        // the fake instead of the system.
        ReflectionHelpers.setField(tile, "mService", qs)
        tile.onClick()
        // PROXY_ONLY is read at tap time: the first tap happens before it is set and the second
        // after.
        app.createDeviceProtectedStorageContext().getSharedPreferences("sampledevproxywrapperPrefs", Context.MODE_PRIVATE)
            .edit().putBoolean("PROXY_ONLY", true).commit()
        tile.onClick()
        // Firing each PendingIntent starts ShortcutActivity in a new task; its action is collected
        // in tap order.
        val actions = sent.map {
            it.send()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(ShortcutActivity::class.java.name, started.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
            started.action
        }
        // The first tap carries the VPN toggle and the second, made with PROXY_ONLY set, the proxy
        // toggle.
        assertEquals(listOf("com.sampledev.proxywrapper.ACTION_TOGGLE_VPN", "com.sampledev.proxywrapper.ACTION_TOGGLE_PROXY"), actions)
    }
}
