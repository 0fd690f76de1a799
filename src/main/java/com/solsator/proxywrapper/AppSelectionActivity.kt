package com.solsator.proxywrapper

import androidx.appcompat.app.AppCompatActivity

// SKELETON: only the entries AppSelectionRunnable calls; the app selection work fills it in.
class AppSelectionActivity : AppCompatActivity() {
    companion object {
        @JvmStatic fun loadInstalledApps(activity: AppSelectionActivity) {}
        @JvmStatic fun refreshAppList(activity: AppSelectionActivity) {}
    }
}
