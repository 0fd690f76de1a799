package com.solsator.proxywrapper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the app's start under Robolectric, which is the host that launches it. Its name does
 * not match Surefire's default includes, so `mvn test` skips it; run it with
 *     mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // as the installer would: the binary's folder is the app's native library folder
        app.applicationInfo.nativeLibraryDir = System.getProperty("stubs.bin.dir")
        // Resolved from the manifest as a launcher would, so a changed launcher activity is picked
        // up here.
        val launch = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        val component = requireNotNull(launch.resolveActivity(app.packageManager))
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(component.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        val country = activity.findViewById<RadioGroup>(R.id.rgCountry).checkedRadioButtonId
        println("StartApp: launched ${component.flattenToShortString()}")
        // Falls back to the activity title when there is no support action bar.
        println("  title:    ${(activity as? androidx.appcompat.app.AppCompatActivity)?.supportActionBar?.title ?: activity.title}")
        println("  toggle:   ${activity.findViewById<TextView>(R.id.btnToggle).text}")
        // With no button checked the id is -1, findViewById gives null and this prints null.
        println("  country:  ${activity.findViewById<RadioButton>(country)?.text}")
        println("  DNS:      ${activity.findViewById<TextView>(R.id.etDns).text}")
        println("  app mode: ${activity.findViewById<Spinner>(R.id.spAppMode).selectedItem}")

        val view = activity.window.decorView
        // setup() has laid the view out at the configured screen: 411 by 891 dp at xxhdpi (3x) is
        // 1233 by 2673 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Relative to the working directory, which under Maven is the module folder.
        val png = File("target/screenshots/start.png")
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screen:   ${png.absolutePath}")
    }
}
