/*
 * The main screen collects the proxy settings (region radio choice, DNS server, app-filter mode
 * and selected apps), stores them in SharedPreferences and starts or stops ProxyVpnService with an
 * Intent that carries every stored setting as an extra. Starting follows a fixed chain.
 * checkPermissionsAndStart asks for notification permission on API 33+. startVpnPreparation then
 * either shows a confirmation dialog for proxy-only mode or runs VpnService.prepare, and only
 * after that does startProxyService build the Intent. Three broadcast receivers registered in
 * onCreate handle status changes (locking or unlocking the form), log lines (a rolling preview)
 * and a kill action (finishing the task). The companion's static functions take the activity
 * explicitly and reach into its private members, and its selectedApps list is process-wide state
 * refilled from prefs.
 */
package com.solsator.proxywrapper

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.PopupMenu
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    //Логи
    private val timeFormatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    /**
     * Holds at most LOG_PREVIEW_MAX_LINES timestamped entries: logReceiver appends at the end and
     * trims from the front, and onStop empties it.
     */
    private val logLines = ArrayDeque<String>()
    private val LOG_PREVIEW_MAX_LINES = 12

    //Ссылки на координаторы Views
    private lateinit var mainScroll: NestedScrollView
    private lateinit var rgCountry: RadioGroup
    private lateinit var spAppMode: Spinner
    private lateinit var btnSelectApps: Button
    private lateinit var etDns: TextInputEditText
    private lateinit var tilDns: TextInputLayout
    private lateinit var btnToggle: Button
    private lateinit var tvLogPreview: TextView
    private lateinit var svLogPreview: ScrollView
    private lateinit var vStatusDot: View
    private lateinit var prefs: SharedPreferences

    companion object {
        /**
         * Lives in the companion, so one list is shared by every instance in the process.
         * loadSettings and startProxyService replace it with a copy of the stored "APPS" set, so
         * element order follows the set's iteration order. saveSettings writes it back.
         */
        var selectedApps = ArrayList<String>()

        @JvmStatic
        fun onVpnPermissionResult(activity: MainActivity, result: ActivityResult) {
            if (result.resultCode == RESULT_OK) {
                activity.startProxyService()
            } else {
                Toast.makeText(activity, "Без разрешения VPN туннель не создастся", Toast.LENGTH_LONG).show()
            }
        }

        @JvmStatic
        fun onVpnPermissionOnlyResult(activity: MainActivity, result: ActivityResult) {
            if (result.resultCode == RESULT_OK) {
                Toast.makeText(activity, activity.getString(R.string.access_granted_msg), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, activity.getString(R.string.access_denied_msg), Toast.LENGTH_LONG).show()
            }
        }

        @JvmStatic
        fun onPermissionResult(activity: MainActivity, isGranted: Boolean) {
            if (isGranted) {
                activity.startVpnPreparation()
            }
        }

        @JvmStatic
        fun onNavItemSelected(activity: MainActivity, bottomNavigation: BottomNavigationView, item: MenuItem): Boolean = with(activity) {
            when (item.itemId) {
                R.id.nav_home -> {
                    mainScroll.smoothScrollTo(0, 0)
                    true
                }
                R.id.nav_app_log -> {
                    // REORDER_TO_FRONT brings an existing instance of the target forward instead
                    // of stacking a new one.
                    val navIntent = Intent(this, LogsActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT }
                    startActivity(navIntent)
                    overridePendingTransition(0, 0)
                    bottomNavigation.post(MainNavigationRunnable(bottomNavigation, 1))
                    false
                }
                R.id.nav_advanced -> {
                    saveSettings()
                    val navIntent = Intent(this, AdvancedSettingsActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT }
                    startActivity(navIntent)
                    overridePendingTransition(0, 0)
                    bottomNavigation.post(MainNavigationRunnable(bottomNavigation, 2))
                    false
                }
                R.id.nav_routing -> {
                    saveSettings()
                    val navIntent = Intent(this, RoutingActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT }
                    startActivity(navIntent)
                    overridePendingTransition(0, 0)
                    bottomNavigation.post(MainNavigationRunnable(bottomNavigation, 0))
                    false
                }
                else -> false
            }
        }

        @JvmStatic
        fun resetNavToHomeAfterRouting(view: BottomNavigationView) { view.selectedItemId = R.id.nav_home }

        @JvmStatic
        fun resetNavToHomeAfterLogs(view: BottomNavigationView) { view.selectedItemId = R.id.nav_home }

        @JvmStatic
        fun resetNavToHomeAfterSettings(view: BottomNavigationView) { view.selectedItemId = R.id.nav_home }

        @JvmStatic
        fun onCountryCheckedWhileStopped(activity: MainActivity, group: RadioGroup, checkedId: Int) = activity.saveSettings()

        @JvmStatic
        fun onCountryChecked(activity: MainActivity, group: RadioGroup, checkedId: Int) = activity.saveSettings()

        @JvmStatic
        fun showDnsPresetsMenu(activity: MainActivity, view: View) = activity.showDnsPresetsMenu(view)

        @JvmStatic
        fun openAppSelection(activity: MainActivity, view: View) = activity.openAppSelection(view)

        @JvmStatic
        fun toggleProxyService(activity: MainActivity, view: View) = activity.toggleProxyService(view)

        @JvmStatic
        fun onDnsPresetSelected(activity: MainActivity, item: MenuItem): Boolean {
            val dnsIp = item.title.toString().split(" ")[0]
            activity.etDns.setText(dnsIp)
            return true
        }

        @JvmStatic
        fun onProxyOnlyConfirmed(activity: MainActivity, dialog: DialogInterface, which: Int) = activity.startProxyService()
    }

    /**
     * Ignores the intent contents. finishAndRemoveTask closes this activity and removes its task
     * from recents.
     */
    private val killReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            finishAndRemoveTask()
        }
    }

    //Ядовитое гадство для запросов доступов
    private val vpnLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActivityResultCallback(this, 0) as ActivityResultCallback<ActivityResult>)

    /**
     * Like vpnLauncher, this is a property initializer because registerForActivityResult must be
     * called before the activity reaches STARTED. Each launcher passes a different integer to
     * MainActivityResultCallback.
     */
    private val vpnPermissionOnlyLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActivityResultCallback(this, 1) as ActivityResultCallback<ActivityResult>)

    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), MainActivityResultCallback(this, 2) as ActivityResultCallback<Boolean>)

    /**
     * On API 33+ a missing POST_NOTIFICATIONS grant launches the request and returns; the chain
     * resumes only through the asynchronous result. Older versions have no runtime notification
     * permission, so they go straight on.
     */
    private fun checkPermissionsAndStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                startVpnPreparation()
            }
        } else {
            startVpnPreparation()
        }
    }

    /**
     * Ignores the payload and rereads the current state through updateUiState.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateUiState()
        }
    }

    private val logReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts without a "log" string extra are dropped.
            val line = intent?.getStringExtra("log") ?: return
            val timestamp = timeFormatter.format(Date())
            logLines.addLast("[$timestamp] $line")
            // With 12 lines already held, a 13th append removes the oldest one, so the preview
            // always shows the newest 12.
            while (logLines.size > LOG_PREVIEW_MAX_LINES) {
                logLines.removeFirst()
            }
            tvLogPreview.text = logLines.joinToString("\n")
            // Posting waits for layout, so the child's height reflects the new text. The target is
            // the content height minus the viewport height, floored at 0: content 900 and viewport
            // 300 scrolls to 600, and content shorter than the viewport stays at 0.
            svLogPreview.post {
                val height = svLogPreview.getChildAt(0)?.height ?: return@post
                val target = (height - svLogPreview.height).coerceAtLeast(0)
                svLogPreview.scrollTo(0, target)
            }
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //Настройки лежат в хранилище, доступном до разблокировки устройства
        val storageContext = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) createDeviceProtectedStorageContext() else this
        // On API 24+ this file sits in device-protected storage, which is a separate file from one
        // opened under the same name on the regular context.
        prefs = storageContext.getSharedPreferences("sampledevproxywrapperPrefs", MODE_PRIVATE)

        // Must run before setupListeners and loadSettings, which both dereference the lateinit
        // views. loadSettings comes last, after the receivers are registered.
        initViews()
        val toolbar = findViewById<Toolbar>(R.id.topAppBarMain)
        setSupportActionBar(toolbar)
        val appName = getString(R.string.app_name)
        // Any lookup failure falls back to "Unknown", so the title can still be built.
        val versionName = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Exception) { "Unknown" }
        supportActionBar?.title = "$appName v$versionName"
        setupListeners()

        val filter = IntentFilter("STATUS_UPDATE")
        // API 33+ requires an explicit export flag; NOT_EXPORTED accepts only broadcasts from this
        // app. Older versions take the plain call, which the lint suppression on onCreate covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ContextCompat.registerReceiver(this, statusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        else registerReceiver(statusReceiver, filter)

        val killFilter = IntentFilter("ACTION_KILL_APP")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ContextCompat.registerReceiver(this, killReceiver, killFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        else registerReceiver(killReceiver, killFilter)

        val logFilter = IntentFilter("UPDATE_LOG")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ContextCompat.registerReceiver(this, logReceiver, logFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        else registerReceiver(logReceiver, logFilter)

        loadSettings()
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The battery item is hidden below API 23 because the ignore-battery-optimization calls
        // only exist from that level.
        menuInflater.inflate(R.menu.menu_main, menu)
        // принудительно показываем иконки в оверфлоу-меню
        if (menu is androidx.appcompat.view.menu.MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        val batteryItem = menu.findItem(R.id.action_battery_optimization)
        if (batteryItem != null) {
            batteryItem.isVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        }
        return true

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_vpn_permission -> {
                requestVpnPermission()
                true
            }

            R.id.action_battery_optimization -> {
                requestBatteryOptimization()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun requestVpnPermission() {
        // prepare returns null when consent is already held, and otherwise returns the system
        // consent Intent.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnPermissionOnlyLauncher.launch(intent)
        } else {
            Toast.makeText(this, getString(R.string.already_have_access_msg), Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * First tries the per-app exemption request. If starting it throws, it falls back to the
     * general optimization list, and a failure there is swallowed silently. An app that is already
     * exempt just gets a toast.
     */
    private fun requestBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                try {
                    val intent = Intent().apply {
                        action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                        data = Uri.parse("package:$packageName")
                    }
                    startActivity(intent)
                } catch (e: Exception) {
                    try {
                        startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    } catch (_: Exception) {}
                }
            } else {
                Toast.makeText(this, getString(R.string.battery_already_ignored_msg), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun initViews() {
        btnToggle = findViewById(R.id.btnToggle)
        btnSelectApps = findViewById(R.id.btnSelectApps)
        rgCountry = findViewById(R.id.rgCountry)
        tvLogPreview = findViewById(R.id.tvLogPreview)
        svLogPreview = findViewById(R.id.svLogPreview)
        spAppMode = findViewById(R.id.spAppMode) 
        vStatusDot = findViewById<View>(R.id.vStatusDot)
        val adapter = ArrayAdapter.createFromResource(this, R.array.app_modes_array, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spAppMode.adapter = adapter
        tilDns = findViewById(R.id.tilDns)
        etDns = findViewById(R.id.etDns)
        mainScroll = findViewById(R.id.mainScroll)
        val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // The home selection is set before the listener is attached, so this initial selection
        // triggers no navigation.
        bottomNavigation.selectedItemId = R.id.nav_home
        //После перехода на другой экран выделение возвращается на главную
        bottomNavigation.setOnItemSelectedListener(NavigationItemListener(this, bottomNavigation, 1))
    }

    /**
     * When an existing instance is brought forward it receives the new Intent here; setIntent
     * makes getIntent return that Intent instead of the original one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Reloads prefs on every return, so values stored while this screen was hidden appear in
        // the form. updateUiState then relocks the controls if the service is running.
        loadSettings()
        updateUiState()
    }

    override fun onStop() {
        super.onStop()
        // Receivers stay registered until onDestroy, so lines that arrive after this still
        // accumulate. The preview is only emptied at each stop.
        logLines.clear()
        tvLogPreview.text = ""
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each unregister has its own try, so a failure on one still lets the others run.
        try { unregisterReceiver(killReceiver) } catch (e: Exception) {}
        try { unregisterReceiver(statusReceiver) } catch (e: Exception) {}
        try { unregisterReceiver(logReceiver) } catch (e: Exception) {}
    }

    private fun isServiceRunning(): Boolean = ServiceState.isRunning(this)

    //Вызываем Сторе и управляем состояниями
    private fun updateUiState() {
        // Only "CONNECTED" and "CONNECTING" lock the form. "ERROR" and any other value, including
        // unknown strings, unlock it and use the connecting dot background.
        val state = ServiceState.getState(this)
        when (state) {
            "CONNECTED" -> {
                if (::vStatusDot.isInitialized) vStatusDot.setBackgroundResource(R.drawable.bg_status_connected)
                updateUiStarted(getString(R.string.btn_running_state))
            }
            "CONNECTING" -> {
                if (::vStatusDot.isInitialized) vStatusDot.setBackgroundResource(R.drawable.bg_status_connecting)
                updateUiStarted("ПОДКЛЮЧЕНИЕ...")
            }
            "ERROR" -> {
                if (::vStatusDot.isInitialized) vStatusDot.setBackgroundResource(R.drawable.bg_status_connecting)
                updateUiStopped()
            }
            else -> {
                if (::vStatusDot.isInitialized) vStatusDot.setBackgroundResource(R.drawable.bg_status_connecting)
                updateUiStopped()
            }
        }
    }

    //Управляем доступностью в активном режиме, или погружаем в оффлайн
    private fun updateUiStarted(statusText: String? = null) {
        // With no statusText, the normal running label is used.
        btnToggle.text = statusText ?: getString(R.string.btn_running_state)
        btnToggle.setBackgroundColor(ContextCompat.getColor(this, R.color.dao_green))
        setRadioGroupEnabled(false)
        etDns.isEnabled = false
        if (::tilDns.isInitialized) tilDns.isEndIconVisible = false
        btnSelectApps.isEnabled = false
        if (::spAppMode.isInitialized) spAppMode.isEnabled = false
    }

    private fun updateUiStopped() {
        btnToggle.text = getString(R.string.btn_stopped_state)
        btnToggle.setBackgroundColor(ContextCompat.getColor(this, R.color.dao_red))
        setRadioGroupEnabled(true)
        // Restores the saved country with the listener detached, so check() does not fire a save,
        // then reattaches a listener built with index 0.
        val lastCountry = prefs.getInt("COUNTRY_ID", R.id.rbEurope)
        rgCountry.setOnCheckedChangeListener(null)
        rgCountry.check(lastCountry)
        rgCountry.setOnCheckedChangeListener(MainRadioCheckListener(this, 0))
        etDns.isEnabled = true
        if (::tilDns.isInitialized) tilDns.isEndIconVisible = true
        btnSelectApps.isEnabled = true
        if (::spAppMode.isInitialized) spAppMode.isEnabled = true
    }

    private fun setRadioGroupEnabled(enabled: Boolean) {
        rgCountry.isEnabled = enabled
        // Disabling a RadioGroup does not disable its child buttons, so each child is switched
        // individually.
        for (i in 0 until rgCountry.childCount) {
            rgCountry.getChildAt(i).isEnabled = enabled
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupListeners() {
        tilDns.setEndIconOnClickListener(MainClickListener(this, 0))
        btnSelectApps.setOnClickListener(MainClickListener(this, 1))
        btnToggle.setOnClickListener(MainClickListener(this, 2))
    }

    private fun toggleProxyService(view: View) {
        // The start path saves the form before the permission chain because startProxyService
        // reads most values back from prefs.
        if (isServiceRunning()) {
            stopProxyService()
        } else {
            btnToggle.requestFocus()
            saveSettings()
            checkPermissionsAndStart()
        }
    }

    private fun openAppSelection(view: View) {
        // Persists the form first, so prefs are current when the selection screen opens.
        saveSettings()
        val intent = Intent(this, AppSelectionActivity::class.java)
        startActivity(intent)
    }

    //Грузим и запоминаем
    private fun loadSettings() {
        etDns.setText(prefs.getString("DNS", "9.9.9.9"))
        // The listener is detached because a save fired by check() would run before the spinner is
        // restored. That save would write the spinner's old position over the stored
        // PROXY_APP_MODE.
        rgCountry.setOnCheckedChangeListener(null)
        val countryId = prefs.getInt("COUNTRY_ID", R.id.rbEurope)
        rgCountry.check(countryId)
        rgCountry.setOnCheckedChangeListener(MainRadioCheckListener(this, 1))
        val savedMode = prefs.getInt("PROXY_APP_MODE", 0)
        spAppMode.setSelection(savedMode)
        // Copies the set into a new list; SharedPreferences sets must not be modified in place.
        prefs.getStringSet("APPS", emptySet())?.let {
            selectedApps = ArrayList(it)
        }
    }

    private fun saveSettings() {
        // commit writes synchronously, so the values are stored before the next screen or
        // startProxyService reads them.
        prefs.edit().apply {
            putString("DNS", etDns.text.toString())
            putInt("COUNTRY_ID", rgCountry.checkedRadioButtonId)
            putInt("PROXY_APP_MODE", spAppMode.selectedItemPosition)
            // An empty list removes the key instead of storing an empty set, so readers fall back
            // to their default.
            if (selectedApps.isEmpty()) {
                remove("APPS")
            } else {
                putStringSet("APPS", selectedApps.toSet())
            }
            commit()
        }
    }

    private fun startProxyService() {
        // Country and DNS come from the live views; everything else is read from prefs, with the
        // shown defaults used when a key is missing.
        val verbosityLevel = prefs.getInt("VERBOSITY", 20)
        val savedApps = prefs.getStringSet("APPS", emptySet()) ?: emptySet()
        selectedApps = ArrayList(savedApps)
        val intent = Intent(this, ProxyVpnService::class.java)
        val selectedCountryId = rgCountry.checkedRadioButtonId
        // No selection (-1) or any id other than Asia or America maps to "EU".
        val countryCode = when (selectedCountryId) {
            R.id.rbAsia -> "AS"
            R.id.rbAmerica -> "AM"
            else -> "EU" 
        }
        intent.putExtra("COUNTRY", countryCode)
        val dnsInput = etDns.text.toString()
        // An empty DNS field falls back to 9.9.9.9.
        val safeDns = if (dnsInput.isEmpty()) "9.9.9.9" else dnsInput
        intent.putExtra("DNS", safeDns)
        intent.putStringArrayListExtra("ALLOWED_APPS", selectedApps)
        intent.putExtra("BIND_ADDRESS", prefs.getString("BIND_ADDRESS", "127.255.255.50:64518"))
        intent.putExtra("FAKE_SNI", prefs.getString("FAKE_SNI", ""))
        intent.putExtra("API_PROXY", prefs.getString("API_PROXY", ""))
        intent.putExtra("UPSTREAM_PROXY", prefs.getString("UPSTREAM_PROXY", ""))
        intent.putExtra("BOOTSTRAP_DNS", prefs.getString("BOOTSTRAP_DNS", ""))
        intent.putExtra("SOCKS_MODE", prefs.getBoolean("SOCKS_MODE", false))
        intent.putExtra("PROXY_ONLY", prefs.getBoolean("PROXY_ONLY", false))
        intent.putExtra("BYPASS_LAN", prefs.getBoolean("BYPASS_LAN", true))
        intent.putExtra("ENABLE_IPV6", prefs.getBoolean("ENABLE_IPV6", false))
        intent.putExtra("VERBOSITY", verbosityLevel)
        intent.putExtra("TUN2PROXY_DNS_STRATEGY", prefs.getInt("TUN2PROXY_DNS_STRATEGY", 1))
        intent.putExtra("TEST_URL", prefs.getString("TEST_URL", ""))
        intent.putExtra("API_ADDRESS", prefs.getString("API_ADDRESS", ""))
        intent.putExtra("MANUAL_CMD_MODE", prefs.getBoolean("MANUAL_CMD_MODE", false))
        intent.putExtra("CUSTOM_CMD_STRING", prefs.getString("CUSTOM_CMD_STRING", ""))
        intent.putExtra("PROXY_APP_MODE", prefs.getInt("PROXY_APP_MODE", 0))
        intent.putExtra("CUSTOM_BYPASS_ROUTES", prefs.getString("CUSTOM_BYPASS_ROUTES", ""))
        intent.putExtra("ROUTE_MODE", prefs.getInt("ROUTE_MODE", 0))
        intent.putExtra("DISABLE_AUTH", prefs.getBoolean("DISABLE_AUTH", false))
        intent.putExtra("MANUAL_STATIC_AUTH", prefs.getBoolean("MANUAL_STATIC_AUTH", false))
        intent.putExtra("STATIC_AUTH_CREDENTIALS", prefs.getString("STATIC_AUTH_CREDENTIALS", ""))
        // From API 26 a service started this way must call startForeground promptly, or the system
        // stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * The stop request is a command Intent sent through startService with action STOP_VPN, not a
     * stopService call.
     */
    private fun stopProxyService() {
        val intent = Intent(this, ProxyVpnService::class.java)
        intent.action = "STOP_VPN"
        startService(intent)
    }

    private fun startVpnPreparation() {
        // Proxy-only mode skips VpnService.prepare. Only the positive button continues; the
        // negative button just dismisses the dialog.
        val isProxyOnlyMode = prefs.getBoolean("PROXY_ONLY", false)
        if (isProxyOnlyMode) {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle("РЕЖИМ ПРОКСИ")
            dialogBuilder.setMessage("Без ручной настройки прокси в Wi-Fi сети Android этот режим не даст результата.\n\nВы точно знаете что делаете?")
            dialogBuilder.setPositiveButton("Я все знаю, поехали", ActivityDialogClickListener(this, 0))
            dialogBuilder.setNegativeButton("Галя, у нас отмена", null)
            dialogBuilder.show()
        } else {
            val intent = VpnService.prepare(this)
            if (intent != null) vpnLauncher.launch(intent)
            else startProxyService()
        }
    }

    /**
     * Each title has the form "address (label)", and onDnsPresetSelected keeps only the part
     * before the first space.
     */
    private fun showDnsPresetsMenu(view: View) {
        val popup = PopupMenu(this, view)
        popup.menu.add("1.1.1.1 (Cloudflare)")
        popup.menu.add("1.0.0.1 (Cloudflare)")
        popup.menu.add("8.8.8.8 (Google)")
        popup.menu.add("8.8.4.4 (Google)")
        popup.menu.add("9.9.9.9 (Quad9)")
        popup.menu.add("77.88.8.8 (Yandex)")
        popup.menu.add("94.140.14.14 (AdGuard)")
        popup.menu.add("94.140.15.15 (AdGuard)")
        popup.menu.add("8.26.56.26 (Comodo)")
        popup.menu.add("111.88.96.50 (XBoxDNS)")
        popup.menu.add("111.88.96.51 (XBoxDNS)")
        popup.setOnMenuItemClickListener(PopupItemListener(this, 1))
        popup.show()
    }
}
