package com.solsator.proxywrapper

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.solsator.proxywrapper.databinding.ActivityLogsBinding

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLogsBinding
    private val timeFormatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    companion object {
        @JvmStatic
        fun copyLog(activity: LogsActivity, view: View) {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.logs_title), activity.binding.tvLog.text))
            Toast.makeText(activity, activity.getString(R.string.log_copied_msg), Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun clearLog(activity: LogsActivity, view: View) {
            activity.binding.tvLog.text = ""
        }
    }

    private val logReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts without a "log" string extra are ignored, as on the main screen.
            val line = intent?.getStringExtra("log") ?: return
            val timestamp = timeFormatter.format(Date())
            if (binding.tvLog.text.isNotEmpty()) binding.tvLog.append("\n")
            binding.tvLog.append("[$timestamp] $line")
            // Posted so the scroll runs after the new text has been laid out.
            binding.svLog.post { binding.svLog.fullScroll(View.FOCUS_DOWN) }
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.logs_title)

        binding.btnCopyLog.setOnClickListener(LogsClickListener(this, 0))
        binding.btnClearLog.setOnClickListener(LogsClickListener(this, 1))

        binding.bottomNavigation.selectedItemId = R.id.nav_app_log
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> openScreen(MainActivity::class.java)
                R.id.nav_app_log -> true
                R.id.nav_advanced -> openScreen(AdvancedSettingsActivity::class.java)
                R.id.nav_routing -> openScreen(RoutingActivity::class.java)
                else -> false
            }
        }

        val logFilter = IntentFilter("UPDATE_LOG")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ContextCompat.registerReceiver(this, logReceiver, logFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        else registerReceiver(logReceiver, logFilter)
    }

    private fun openScreen(target: Class<*>): Boolean {
        startActivity(Intent(this, target).apply { flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT })
        overridePendingTransition(0, 0)
        // Returning false leaves the logs tab selected while the other screen is brought to the
        // front.
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        try { unregisterReceiver(logReceiver) } catch (e: Exception) {}
    }
}
