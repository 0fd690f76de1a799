package com.solsator.proxywrapper

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.solsator.proxywrapper.databinding.ItemAppBinding

class AppSelectionActivity : AppCompatActivity() {

    class AppEntry(val name: String, val packageName: String, val icon: Drawable)

    private lateinit var prefs: SharedPreferences
    private lateinit var listView: ListView
    // Written by the loading thread, read on the main thread after runOnUiThread hands it over.
    @Volatile private var apps: List<AppEntry> = emptyList()

    companion object {
        @JvmStatic
        fun loadInstalledApps(activity: AppSelectionActivity) {
            val pm = activity.packageManager
            val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // An app with several launcher entries is listed once; this app itself is left out.
            activity.apps = pm.queryIntentActivities(launcherIntent, 0)
                .map { it.activityInfo.applicationInfo }
                .distinctBy { it.packageName }
                .filter { it.packageName != activity.packageName }
                .map { AppEntry(pm.getApplicationLabel(it).toString(), it.packageName, pm.getApplicationIcon(it)) }
                .sortedBy { it.name.lowercase() }
            activity.runOnUiThread(AppSelectionRunnable(activity, 1))
        }

        @JvmStatic
        fun refreshAppList(activity: AppSelectionActivity) {
            activity.adapter.notifyDataSetChanged()
        }
    }

    private val adapter = object : BaseAdapter() {
        override fun getCount(): Int = apps.size
        override fun getItem(position: Int): Any = apps[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = if (convertView == null) ItemAppBinding.inflate(layoutInflater, parent, false) else ItemAppBinding.bind(convertView)
            val app = apps[position]
            row.appName.text = app.name
            row.appPkg.text = app.packageName
            row.appIcon.setImageDrawable(app.icon)
            // The listener is detached while a recycled row is filled, so setting the tick does
            // not change the selection.
            row.appCheck.setOnCheckedChangeListener(null)
            row.appCheck.isChecked = MainActivity.selectedApps.contains(app.packageName)
            row.appCheck.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) MainActivity.selectedApps.add(app.packageName)
                else MainActivity.selectedApps.remove(app.packageName)
                saveSelection()
            }
            return row.root
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_selection)

        val storageContext = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) createDeviceProtectedStorageContext() else this
        prefs = storageContext.getSharedPreferences("sampledevproxywrapperPrefs", MODE_PRIVATE)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = getString(R.string.app_selection_title)

        listView = findViewById(R.id.lvApps)
        listView.adapter = adapter
        // The package manager is queried off the main thread; the list is filled when it is done.
        Thread(AppSelectionRunnable(this, 0)).start()
    }

    private fun saveSelection() {
        prefs.edit().apply {
            // An empty selection removes the key, as the main screen saves it.
            if (MainActivity.selectedApps.isEmpty()) {
                remove("APPS")
            } else {
                putStringSet("APPS", MainActivity.selectedApps.toSet())
            }
            commit()
        }
    }
}
