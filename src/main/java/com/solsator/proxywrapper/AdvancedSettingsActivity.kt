package com.solsator.proxywrapper

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.PopupMenu
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView

import com.solsator.proxywrapper.databinding.ActivityAdvancedSettingsBinding
import com.solsator.proxywrapper.databinding.DialogTextViewerBinding

/**
 * Settings screen over device-protected preferences. Switches are stored when flipped; text fields
 * and spinners are stored only on Save or reset.
 */
class AdvancedSettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAdvancedSettingsBinding
    private lateinit var prefs: SharedPreferences

    //Уровни журнала, которые различает сервис; позиция в списке = позиция в спиннере
    private lateinit var verbosityValues: IntArray

    companion object {
        // Умолчания те же, что у MainActivity.startProxyService
        const val DEFAULT_BIND_ADDRESS = "127.255.255.50:64518"
        /**
         * Must appear in adv_verbosity_values, since loadSettings falls back to its position.
         */
        const val DEFAULT_VERBOSITY = 20
        const val DEFAULT_DNS_STRATEGY = 1

        //Сохранить
        @JvmStatic fun onSaveClick(activity: AdvancedSettingsActivity, view: View) {
            activity.saveSettings()
            Toast.makeText(activity, activity.getString(R.string.adv_saved), Toast.LENGTH_SHORT).show()
        }

        //Сбросить: сначала спрашиваем
        @JvmStatic fun onResetClick(activity: AdvancedSettingsActivity, view: View) {
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.adv_reset_title))
                .setMessage(activity.getString(R.string.adv_reset_message))
                .setPositiveButton(activity.getString(R.string.adv_yes), AdvancedSettingsClickListener(activity, 0))
                .setNegativeButton(activity.getString(R.string.adv_cancel), AdvancedSettingsClickListener(activity, 1))
                .show()
        }

        //Показать/скрыть описание
        @JvmStatic fun onShowReadmeClick(activity: AdvancedSettingsActivity, view: View) = with(activity.binding) {
            // Visibility is the only toggle state, so INVISIBLE also counts as hidden and the next
            // tap shows the container.
            val show = cvReadmeContainer.visibility != View.VISIBLE
            cvReadmeContainer.visibility = if (show) View.VISIBLE else View.GONE
            btnShowReadme.setText(if (show) R.string.adv_hide_readme else R.string.adv_show_readme)
        }

        //Ссылка на исходники
        @JvmStatic fun onGithubLinkClick(activity: AdvancedSettingsActivity, view: View) {
            try {
                // Without an app for the link, startActivity throws ActivityNotFoundException,
                // which becomes a toast.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.adv_link_url))))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, activity.getString(R.string.adv_no_browser), Toast.LENGTH_SHORT).show()
            }
        }

        //Лицензия
        @JvmStatic fun onLicenseClick(activity: AdvancedSettingsActivity, view: View) {
            val dialogBinding = DialogTextViewerBinding.inflate(activity.layoutInflater)
            dialogBinding.tvDialogTitle.text = activity.getString(R.string.adv_license_title)
            dialogBinding.tvDialogText.text = activity.getString(R.string.adv_license_text)
            AlertDialog.Builder(activity)
                .setView(dialogBinding.root)
                .setPositiveButton("OK", null)
                .show()
        }

        //Значок в поле адреса: готовые адреса прокси
        @JvmStatic fun onBindAddressPresetsClick(activity: AdvancedSettingsActivity, view: View) {
            val popup = PopupMenu(activity, view)
            popup.menu.add("$DEFAULT_BIND_ADDRESS (по умолчанию)")
            popup.menu.add("127.0.0.1:8080")
            popup.menu.add("0.0.0.0:8080 (доступ из сети)")
            popup.setOnMenuItemClickListener(PopupItemListener(activity, 0))
            popup.show()
        }

        //Ответ на запрос разрешения VPN (выключение «только прокси»)
        @JvmStatic fun onVpnPermissionResult(activity: AdvancedSettingsActivity, result: ActivityResult) {
            // Any result other than RESULT_OK, including the user backing out, counts as denial.
            if (result.resultCode == RESULT_OK) {
                Toast.makeText(activity, activity.getString(R.string.adv_vpn_granted), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, activity.getString(R.string.adv_vpn_denied), Toast.LENGTH_LONG).show()
            }
        }

        // Не подключён: на этом экране нет второго системного экрана, ждущего результат.
        @JvmStatic fun onSecondActivityResult(activity: AdvancedSettingsActivity, result: ActivityResult) {}

        @JvmStatic fun onConfirm(activity: AdvancedSettingsActivity, dialog: DialogInterface, which: Int) {
            activity.resetSettings()
            Toast.makeText(activity, activity.getString(R.string.adv_reset_done), Toast.LENGTH_SHORT).show()
        }

        @JvmStatic fun onCancel(activity: AdvancedSettingsActivity, dialog: DialogInterface, which: Int) = dialog.dismiss()

        // Each switch is stored as soon as it is flipped; the text fields and lists wait for Save.
        //SOCKS: подпись адреса прокси меняется вместе с протоколом
        @JvmStatic fun onSocksModeChanged(activity: AdvancedSettingsActivity, button: CompoundButton, isChecked: Boolean) {
            // apply() returns before the disk write; saveSettings uses commit() for values a start
            // must see.
            activity.prefs.edit().putBoolean("SOCKS_MODE", isChecked).apply()
            activity.binding.tilBindAddress.hint = activity.getString(if (isChecked) R.string.adv_hint_bind_socks else R.string.adv_hint_bind_http)
        }

        //Только прокси: настройки VPN не нужны; при выключении нужно согласие на VPN
        @JvmStatic fun onProxyOnlyChanged(activity: AdvancedSettingsActivity, button: CompoundButton, isChecked: Boolean) {
            activity.prefs.edit().putBoolean("PROXY_ONLY", isChecked).apply()
            // The VPN-only options are enabled before the consent screen opens, whatever its
            // answer.
            activity.updateVpnOptions()
            if (!isChecked) {
                // null означает, что согласие уже есть
                val intent = VpnService.prepare(activity)
                // The result goes to onVpnPermissionResult, which only shows a toast; PROXY_ONLY
                // stays false even if consent is refused.
                if (intent != null) activity.vpnLauncher.launch(intent)
            }
        }

        //Обход локальной сети
        @JvmStatic fun onBypassLanChanged(activity: AdvancedSettingsActivity, button: CompoundButton, isChecked: Boolean) {
            activity.prefs.edit().putBoolean("BYPASS_LAN", isChecked).apply()
        }

        //IPv6
        @JvmStatic fun onEnableIpv6Changed(activity: AdvancedSettingsActivity, button: CompoundButton, isChecked: Boolean) {
            activity.prefs.edit().putBoolean("ENABLE_IPV6", isChecked).apply()
        }

        //Ручная строка параметров: поле строки доступно только в ручном режиме
        @JvmStatic fun onManualModeChanged(activity: AdvancedSettingsActivity, button: CompoundButton, isChecked: Boolean) {
            activity.prefs.edit().putBoolean("MANUAL_CMD_MODE", isChecked).apply()
            activity.binding.tilCmdPreview.isEnabled = isChecked
        }

        //Без авторизации: свои логин и пароль с этим несовместимы (сервис отвергает оба сразу)
        @JvmStatic fun onDisableAuthChanged(activity: AdvancedSettingsActivity, button: CompoundButton, isChecked: Boolean) {
            activity.prefs.edit().putBoolean("DISABLE_AUTH", isChecked).apply()
            // Unchecking the other switch runs its listener, which stores false for it. Neither
            // listener reacts to false, so the two never call each other in a loop.
            if (isChecked) activity.binding.swManualLoginPassword.isChecked = false
        }

        //Свои логин и пароль: поле логина доступно только с этим переключателем
        @JvmStatic fun onManualLoginPasswordChanged(activity: AdvancedSettingsActivity, button: CompoundButton, isChecked: Boolean) {
            activity.prefs.edit().putBoolean("MANUAL_STATIC_AUTH", isChecked).apply()
            activity.binding.tilLoginPass.isEnabled = isChecked
            // Mirrors onDisableAuthChanged: at most one of the two switches stays on.
            if (isChecked) activity.binding.swDisableAuth.isChecked = false
        }

        @JvmStatic fun onNavigationItemSelected(activity: AdvancedSettingsActivity, scroll: NestedScrollView, item: MenuItem): Boolean = with(activity) {
            // Returning false leaves nav_advanced highlighted, since another screen is brought
            // forward on top of this one.
            when (item.itemId) {
                R.id.nav_home -> {
                    // REORDER_TO_FRONT reuses a running MainActivity instead of stacking a new
                    // one; overridePendingTransition(0, 0) drops the switch animation.
                    startActivity(Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT })
                    overridePendingTransition(0, 0)
                    false
                }
                R.id.nav_app_log -> {
                    startActivity(Intent(this, LogsActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT })
                    overridePendingTransition(0, 0)
                    false
                }
                R.id.nav_advanced -> {
                    // Reselecting this screen's item scrolls back to the top.
                    scroll.smoothScrollTo(0, 0)
                    true
                }
                R.id.nav_routing -> {
                    startActivity(Intent(this, RoutingActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT })
                    overridePendingTransition(0, 0)
                    false
                }
                else -> false
            }
        }

        @JvmStatic fun onPopupMenuItemClick(activity: AdvancedSettingsActivity, item: MenuItem): Boolean {
            activity.binding.etBindAddress.setText(item.title.toString().split(" ")[0])
            return true
        }

        /**
         * Click and long click both only run the help lambda; the long-click forms return true so
         * the press is consumed. The bypass-LAN and IPv6 icons have no long-click handler.
         */
        @JvmStatic fun onSocksModeHelpClick(owner: Function0<*>, view: View) { owner.invoke() }
        @JvmStatic fun onProxyOnlyHelpClick(owner: Function0<*>, view: View) { owner.invoke() }
        @JvmStatic fun onBypassLanHelpClick(owner: Function0<*>, view: View) { owner.invoke() }
        @JvmStatic fun onEnableIpv6HelpClick(owner: Function0<*>, view: View) { owner.invoke() }
        @JvmStatic fun onManualModeHelpClick(owner: Function0<*>, view: View) { owner.invoke() }
        @JvmStatic fun onDnsStrategyHelpClick(owner: Function0<*>, view: View) { owner.invoke() }
        @JvmStatic fun onSocksModeHelpLongClick(owner: Function0<*>, view: View): Boolean { owner.invoke(); return true }
        @JvmStatic fun onProxyOnlyHelpLongClick(owner: Function0<*>, view: View): Boolean { owner.invoke(); return true }
        @JvmStatic fun onManualModeHelpLongClick(owner: Function0<*>, view: View): Boolean { owner.invoke(); return true }
        @JvmStatic fun onDnsStrategyHelpLongClick(owner: Function0<*>, view: View): Boolean { owner.invoke(); return true }
    }

    /**
     * Registered as a property initializer so it exists before the activity starts;
     * registerForActivityResult throws if called once the activity is started.
     */
    private val vpnLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultListener(this, 0) as ActivityResultCallback<ActivityResult>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdvancedSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //Настройки лежат в хранилище, доступном до разблокировки устройства
        val storageContext = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) createDeviceProtectedStorageContext() else this
        // Every reader of these settings has to open this same file name in the same storage.
        prefs = storageContext.getSharedPreferences("sampledevproxywrapperPrefs", MODE_PRIVATE)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.adv_title)

        // Read before loadSettings, which indexes into it.
        verbosityValues = resources.getIntArray(R.array.adv_verbosity_values)
        binding.spVerbosity.adapter = ArrayAdapter.createFromResource(this, R.array.adv_verbosity_labels, android.R.layout.simple_spinner_item)
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        binding.spDnsStrategy.adapter = ArrayAdapter.createFromResource(this, R.array.adv_dns_strategies, android.R.layout.simple_spinner_item)
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        // Values are loaded before the switch listeners are attached, so restoring them neither
        // writes preferences nor asks for VPN consent.
        loadSettings()
        setupListeners()
        setupHelp()

        // Set before the listener is attached, so marking this item does not trigger navigation.
        binding.bottomNavigation.selectedItemId = R.id.nav_advanced
        binding.bottomNavigation.setOnItemSelectedListener(NavigationItemListener(this, binding.advancedSettingsScroll, 0))
    }

    private fun setupListeners() = with(binding) {
        swSocksMode.setOnCheckedChangeListener(CheckedChangeListener(this@AdvancedSettingsActivity, 0))
        swProxyOnly.setOnCheckedChangeListener(CheckedChangeListener(this@AdvancedSettingsActivity, 1))
        swBypassLan.setOnCheckedChangeListener(CheckedChangeListener(this@AdvancedSettingsActivity, 2))
        swEnableIpv6.setOnCheckedChangeListener(CheckedChangeListener(this@AdvancedSettingsActivity, 3))
        swManualMode.setOnCheckedChangeListener(CheckedChangeListener(this@AdvancedSettingsActivity, 4))
        swDisableAuth.setOnCheckedChangeListener(CheckedChangeListener(this@AdvancedSettingsActivity, 5))
        swManualLoginPassword.setOnCheckedChangeListener(CheckedChangeListener(this@AdvancedSettingsActivity, 6))

        btnSave.setOnClickListener(ActivityClickListener(this@AdvancedSettingsActivity, 0))
        btnReset.setOnClickListener(ActivityClickListener(this@AdvancedSettingsActivity, 1))
        btnShowReadme.setOnClickListener(ActivityClickListener(this@AdvancedSettingsActivity, 2))
        btnGithubLink.setOnClickListener(ActivityClickListener(this@AdvancedSettingsActivity, 3))
        btnLicense.setOnClickListener(ActivityClickListener(this@AdvancedSettingsActivity, 4))
        tilBindAddress.setEndIconOnClickListener(ActivityClickListener(this@AdvancedSettingsActivity, 5))
    }

    private fun setupHelp() {
        // Each call of the returned function builds and shows a new dialog.
        fun help(title: Int, text: Int): () -> Unit = {
            AlertDialog.Builder(this)
                .setTitle(getString(title))
                .setMessage(getString(text))
                .setPositiveButton("OK", null)
                .show()
        }
        val socksHelp = help(R.string.adv_help_socks_title, R.string.adv_help_socks_text)
        val proxyOnlyHelp = help(R.string.adv_help_proxy_only_title, R.string.adv_help_proxy_only_text)
        val bypassLanHelp = help(R.string.adv_help_bypass_lan_title, R.string.adv_help_bypass_lan_text)
        val ipv6Help = help(R.string.adv_help_ipv6_title, R.string.adv_help_ipv6_text)
        val manualHelp = help(R.string.adv_help_manual_title, R.string.adv_help_manual_text)
        val dnsHelp = help(R.string.adv_help_dns_title, R.string.adv_help_dns_text)

        binding.ivHelpSocksMode.setOnClickListener(SettingsClickListener(socksHelp, 0))
        binding.ivHelpProxyOnly.setOnClickListener(SettingsClickListener(proxyOnlyHelp, 1))
        binding.ivHelpBypassLan.setOnClickListener(SettingsClickListener(bypassLanHelp, 2))
        binding.ivHelpEnableIpv6.setOnClickListener(SettingsClickListener(ipv6Help, 3))
        binding.ivHelpManualMode.setOnClickListener(SettingsClickListener(manualHelp, 4))
        binding.ivHelpDnsStrategy.setOnClickListener(SettingsClickListener(dnsHelp, 5))
        binding.ivHelpSocksMode.setOnLongClickListener(SettingsLongClickListener(socksHelp, 0))
        binding.ivHelpProxyOnly.setOnLongClickListener(SettingsLongClickListener(proxyOnlyHelp, 1))
        binding.ivHelpManualMode.setOnLongClickListener(SettingsLongClickListener(manualHelp, 2))
        binding.ivHelpDnsStrategy.setOnLongClickListener(SettingsLongClickListener(dnsHelp, 3))
    }

    //Грузим и показываем; пустые строки — умолчания читателей
    private fun loadSettings() = with(binding) {
        etBindAddress.setText(prefs.getString("BIND_ADDRESS", DEFAULT_BIND_ADDRESS))
        etFakeSni.setText(prefs.getString("FAKE_SNI", ""))
        etAPIProxy.setText(prefs.getString("API_PROXY", ""))
        etUpstreamProxy.setText(prefs.getString("UPSTREAM_PROXY", ""))
        etBootstrapDns.setText(prefs.getString("BOOTSTRAP_DNS", ""))
        etTestUrl.setText(prefs.getString("TEST_URL", ""))
        etApiAddress.setText(prefs.getString("API_ADDRESS", ""))
        etBindLoginPass.setText(prefs.getString("STATIC_AUTH_CREDENTIALS", ""))
        etCmdPreview.setText(prefs.getString("CUSTOM_CMD_STRING", ""))
        swSocksMode.isChecked = prefs.getBoolean("SOCKS_MODE", false)
        swBypassLan.isChecked = prefs.getBoolean("BYPASS_LAN", true)
        swEnableIpv6.isChecked = prefs.getBoolean("ENABLE_IPV6", false)
        swProxyOnly.isChecked = prefs.getBoolean("PROXY_ONLY", false)
        swManualMode.isChecked = prefs.getBoolean("MANUAL_CMD_MODE", false)
        swDisableAuth.isChecked = prefs.getBoolean("DISABLE_AUTH", false)
        swManualLoginPassword.isChecked = prefs.getBoolean("MANUAL_STATIC_AUTH", false)
        // A stored level the list does not hold shows the default level.
        val level = verbosityValues.indexOf(prefs.getInt("VERBOSITY", DEFAULT_VERBOSITY))
        spVerbosity.setSelection(if (level >= 0) level else verbosityValues.indexOf(DEFAULT_VERBOSITY))
        val strategy = prefs.getInt("TUN2PROXY_DNS_STRATEGY", DEFAULT_DNS_STRATEGY)
        // Only a stored 0 shows position 0; any other value, including unknown ones, shows
        // position 1.
        spDnsStrategy.setSelection(if (strategy == 0) 0 else 1)
        // Dependent views follow the switches, as the switch listeners would set them.
        tilBindAddress.hint = getString(if (swSocksMode.isChecked) R.string.adv_hint_bind_socks else R.string.adv_hint_bind_http)
        tilCmdPreview.isEnabled = swManualMode.isChecked
        tilLoginPass.isEnabled = swManualLoginPassword.isChecked
        // Disables the VPN-only options when PROXY_ONLY was loaded as true.
        updateVpnOptions()
    }

    private fun saveSettings() = with(binding) {
        prefs.edit().apply {
            putString("BIND_ADDRESS", etBindAddress.text.toString())
            putString("FAKE_SNI", etFakeSni.text.toString())
            putString("API_PROXY", etAPIProxy.text.toString())
            putString("UPSTREAM_PROXY", etUpstreamProxy.text.toString())
            putString("BOOTSTRAP_DNS", etBootstrapDns.text.toString())
            putString("TEST_URL", etTestUrl.text.toString())
            putString("API_ADDRESS", etApiAddress.text.toString())
            putString("STATIC_AUTH_CREDENTIALS", etBindLoginPass.text.toString())
            putString("CUSTOM_CMD_STRING", etCmdPreview.text.toString())
            putBoolean("SOCKS_MODE", swSocksMode.isChecked)
            putBoolean("BYPASS_LAN", swBypassLan.isChecked)
            putBoolean("ENABLE_IPV6", swEnableIpv6.isChecked)
            putBoolean("PROXY_ONLY", swProxyOnly.isChecked)
            putBoolean("MANUAL_CMD_MODE", swManualMode.isChecked)
            putBoolean("DISABLE_AUTH", swDisableAuth.isChecked)
            putBoolean("MANUAL_STATIC_AUTH", swManualLoginPassword.isChecked)
            // Position i of the verbosity spinner maps to verbosityValues[i]. If the labels array
            // is longer than adv_verbosity_values, this throws ArrayIndexOutOfBoundsException.
            putInt("VERBOSITY", verbosityValues[spVerbosity.selectedItemPosition])
            // The spinner position itself is stored, so the order of adv_dns_strategies defines
            // the saved numbers.
            putInt("TUN2PROXY_DNS_STRATEGY", spDnsStrategy.selectedItemPosition)
            // commit() so a start right after saving reads these values.
            commit()
        }
    }

    private fun resetSettings() {
        prefs.edit().apply {
            // This list must cover every key that loadSettings reads; a key left out keeps its
            // stored value after a reset.
            listOf("BIND_ADDRESS", "FAKE_SNI", "API_PROXY", "UPSTREAM_PROXY", "BOOTSTRAP_DNS", "TEST_URL",
                "API_ADDRESS", "STATIC_AUTH_CREDENTIALS", "CUSTOM_CMD_STRING", "SOCKS_MODE", "BYPASS_LAN",
                "ENABLE_IPV6", "PROXY_ONLY", "MANUAL_CMD_MODE", "DISABLE_AUTH", "MANUAL_STATIC_AUTH",
                "VERBOSITY", "TUN2PROXY_DNS_STRATEGY").forEach { remove(it) }
            commit()
        }
        // Listeners are detached while the defaults are shown, as in onCreate.
        listOf(binding.swSocksMode, binding.swProxyOnly, binding.swBypassLan, binding.swEnableIpv6,
            binding.swManualMode, binding.swDisableAuth, binding.swManualLoginPassword).forEach { it.setOnCheckedChangeListener(null) }
        // Now that the keys are gone, this shows the readers' defaults.
        loadSettings()
        setupListeners()
    }

    //Обход локальной сети, IPv6 и DNS туннеля работают только с VPN
    private fun updateVpnOptions() = with(binding) {
        // Only the enabled state changes; the stored values of these options are kept and still
        // saved.
        val vpn = !swProxyOnly.isChecked
        swBypassLan.isEnabled = vpn
        swEnableIpv6.isEnabled = vpn
        spDnsStrategy.isEnabled = vpn
    }
}
