package com.solsator.proxywrapper

import android.view.View

import androidx.appcompat.app.AppCompatActivity

// SKELETON: only the entries LogsClickListener calls; the logs screen work fills it in.
class LogsActivity : AppCompatActivity() {
    companion object {
        @JvmStatic fun copyLog(activity: LogsActivity, view: View) {}
        @JvmStatic fun clearLog(activity: LogsActivity, view: View) {}
    }
}
