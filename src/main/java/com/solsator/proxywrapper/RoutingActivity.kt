/*
 * Manages the custom route list and the route mode for the app's proxy routing, and keeps both in
 * device-protected shared preferences. onCreate binds the views, loads the stored values into
 * them, and only then attaches the listeners. From then on, every edit is validated and saved, and
 * an import or preset replaces the field text before the same path runs. The companion functions
 * take the activity as an argument so that external listener objects can reach its private
 * members. onPause makes a final synchronous save, but only when the field validates.
 */
package com.solsator.proxywrapper

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.Toast

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.io.BufferedReader
import java.io.InputStreamReader

class RoutingActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other method reads it, and shared by every load, save and
     * reset.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var etCustomRoutes: TextInputEditText
    private lateinit var spRouteMode: Spinner

    private lateinit var ivHelpRouteMode: ImageView
    private lateinit var layoutIncludeActions: View
    private lateinit var btnLoadPreset: Button
    private lateinit var btnImportRoutes: Button

    /**
     * The spinner position used when nothing valid is stored and after a reset.
     */
    private val DEFAULT_ROUTE_MODE_INDEX = 0

    companion object {
        @JvmStatic
        fun onImportUriPicked(activity: RoutingActivity, uri: Uri?) {
            // A null uri means the picker was cancelled, so the field and the preferences stay
            // unchanged.
            if (uri != null) {
                activity.readRoutesFromUri(uri)
            }
        }

        @JvmStatic
        fun showPresetMenu(activity: RoutingActivity, v: View) {
            val popup = PopupMenu(activity, v)
            popup.menu.add("Локальная сеть (RFC-1918)")
            popup.menu.add("Telegram")
            popup.menu.add("YouTube")
            popup.menu.add("Google")
            popup.menu.add("Очистить")

            // The popup's click handling goes through onPresetMenuItemClick below, which matches
            // items by title. The titles added here must equal the strings in that when-block
            // exactly.
            popup.setOnMenuItemClickListener(PopupItemListener(activity, 2))
            popup.show()
        }

        @JvmStatic
        fun onPresetMenuItemClick(activity: RoutingActivity, item: MenuItem): Boolean {
            // An unmatched title changes nothing. True is still returned, so the click counts as
            // handled. Each setText fires the field's TextWatcher, which validates and saves the
            // new text.
            when (item.title.toString()) {
                "Локальная сеть (RFC-1918)" -> activity.etCustomRoutes.setText(activity.getString(R.string.preset_lan))
                "Telegram" -> activity.etCustomRoutes.setText(activity.getString(R.string.preset_telegram))
                "YouTube" -> activity.etCustomRoutes.setText(activity.getString(R.string.preset_youtube))
                "Google" -> activity.etCustomRoutes.setText(activity.getString(R.string.preset_google))
                "Очистить" -> activity.etCustomRoutes.setText("")
            }
            return true
        }

        @JvmStatic
        fun onImportClick(activity: RoutingActivity, v: View) = activity.startImportRoutes()

        @JvmStatic
        fun onResetClick(activity: RoutingActivity, v: View) {
            // A null negative listener just dismisses the dialog. Only the positive button leads
            // on to resetDefaults.
            AlertDialog.Builder(activity)
                .setTitle("Сброс")
                .setMessage("Сбросить маршруты по умолчанию?")
                .setPositiveButton("Да", ActivityDialogClickListener(activity, 1))
                .setNegativeButton("Отмена", null)
                .show()
        }

        @JvmStatic
        fun onResetConfirmed(activity: RoutingActivity, dialog: DialogInterface, which: Int) = activity.resetDefaults()

        @JvmStatic
        fun invokeHelpClick(owner: Function0<*>, view: View) {
            owner.invoke()
        }

        @JvmStatic
        fun onHelpLongClick(owner: Function0<*>, view: View): Boolean {
            // Returning true consumes the long press, so no ordinary click follows it.
            owner.invoke()
            return true
        }

        @JvmStatic
        fun onNavItemSelected(activity: RoutingActivity, item: MenuItem): Boolean = with(activity) {
            // For BottomNavigationView, true keeps the tapped item selected. Other screens return
            // false, so the routing item stays highlighted while this activity is shown.
            when (item.itemId) {
                R.id.navigation_settings ->{
                    startActivity(Intent(this, MainActivity::class.java).apply {
                        // REORDER_TO_FRONT brings an existing instance of the target forward
                        // instead of stacking a new one.
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    })
                    // Zero animations make switching tabs look instant.
                    overridePendingTransition(0, 0)
                    false
                }

                R.id.navigation_logs -> {
                    startActivity(Intent(this, LogsActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    })
                    overridePendingTransition(0, 0)
                    false
                }

                R.id.navigation_routing -> true

                R.id.navigation_advanced ->{
                    startActivity(Intent(this, AdvancedSettingsActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    })
                    overridePendingTransition(0, 0)
                    false
                }

                else -> false
            }
        }
    }

    /**
     * registerForActivityResult must be called before the activity starts. Initialising it as a
     * property meets that rule.
     */
    private val importRoutesLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument(), RoutingActivityCallbacks(this) as ActivityResultCallback<Uri?>)

    private fun startImportRoutes() {
        // application/octet-stream is accepted too, so text files whose type the provider does not
        // know can still be picked.
        importRoutesLauncher.launch(
            arrayOf(
                "text/plain",
                "text/*",
                "application/json",
                "application/octet-stream"
            )
        )
    }

    private fun readRoutesFromUri(uri: Uri) {
        try {
            // A null stream gives an empty string, not a failure. The empty result then clears the
            // field and is saved.
            val rawText = contentResolver.openInputStream(uri)?.use { input ->
                BufferedReader(InputStreamReader(input)).use { reader ->
                    reader.readText()
                }
            }.orEmpty()

            // Убираем BOM и приводим переводы строк к \n.
            val normalized = rawText
                .replace("\uFEFF", "")
                .replace("\r\n", "\n")
                .replace("\r", "\n")

            // The \r\n pair is replaced before the bare \r. Otherwise "a\r\nb" would become
            // "a\n\nb". Done in this order, "a\r\nb\rc" becomes "a\nb\nc".
            val cleaned = RouteHelper.normalizeUserInput(normalized)

            etCustomRoutes.setText(cleaned)
            validateInputs()
            // A forced save rewrites the field with the sanitized text and commits synchronously.
            saveValues(true)

            Toast.makeText(
                this,
                "CIDR список загружен",
                Toast.LENGTH_SHORT
            ).show()

        } catch (e: Exception) {
            // Any failure, whether opening, reading or in the helper, only shows the exception
            // message. The field keeps its previous text.
            Toast.makeText(
                this,
                "Ошибка загрузки файла: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun initViews() {
        spRouteMode = findViewById(R.id.spinnerRouteMode)
        etCustomRoutes = findViewById(R.id.etCustomRoutes)

        ivHelpRouteMode = findViewById(R.id.ivHelpRouteMode)
        layoutIncludeActions = findViewById(R.id.layoutIncludeActions)

        btnLoadPreset = findViewById(R.id.btnLoadPreset)
        btnImportRoutes = findViewById(R.id.btnImportRoutes)

        // The spinner's positions come from R.array.route_modes, and those positions are the
        // values stored under ROUTE_MODE.
        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.route_modes,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spRouteMode.adapter = adapter
    }

    private fun updateRouteModeHint(position: Int) {
        val layout = findViewById<TextInputLayout>(R.id.tilCustomRoutes)
        // The hint follows the label of the selected item, not the position argument. Any label
        // containing "include", in any case, picks the include hint.
        val mode = spRouteMode.selectedItem?.toString().orEmpty()
        val isInclude = mode.contains("Include", ignoreCase = true)

        layout.hint = getString(
            if (isInclude) {
                R.string.hint_custom_routes_include
            } else {
                R.string.hint_custom_routes_exclude
            }
        )

        // Кнопки показываются в любом режиме.
        layoutIncludeActions.visibility = View.VISIBLE
    }

    private fun loadValues() {
        etCustomRoutes.setText(prefs.getString("CUSTOM_BYPASS_ROUTES", ""))

        try {
            // An out-of-range index falls back to 0. For example, a stored 5 with three modes
            // fails the count check. A value stored under this key with a non-int type makes
            // getInt throw, which the catch also resolves to the default.
            val modeIndex = prefs.getInt("ROUTE_MODE", 0)
            if (modeIndex >= 0 && modeIndex < (spRouteMode.adapter?.count ?: 0)) {
                spRouteMode.setSelection(modeIndex)
            } else {
                spRouteMode.setSelection(DEFAULT_ROUTE_MODE_INDEX)
            }
        } catch (_: Exception) {
            spRouteMode.setSelection(DEFAULT_ROUTE_MODE_INDEX)
        }

        updateRouteModeHint(spRouteMode.selectedItemPosition)
    }

    private fun resetDefaults() {
        // The setText fires the TextWatcher, which already saves an empty list. The explicit edit
        // below also writes the default mode.
        etCustomRoutes.setText("")
        spRouteMode.setSelection(DEFAULT_ROUTE_MODE_INDEX)

        prefs.edit()
            .putString("CUSTOM_BYPASS_ROUTES", "")
            .putInt("ROUTE_MODE", DEFAULT_ROUTE_MODE_INDEX)
            .apply()
    }

    private fun saveValues(force: Boolean = false) {
        val sanitized = RouteHelper.normalizeUserInput(
            etCustomRoutes.text?.toString().orEmpty()
        )

        // The field is rewritten only on a forced save: while typing, a rewrite would drop the
        // half-typed or bad entry and clear its error. The valid entries are saved either way.
        if (force && etCustomRoutes.text?.toString() != sanitized) {
            etCustomRoutes.setText(sanitized)
            etCustomRoutes.setSelection(sanitized.length)
        }

        // The result of apply{} is not used. Inside it, a forced save commits synchronously and
        // any other save applies asynchronously.
        prefs.edit()
            .putString("CUSTOM_BYPASS_ROUTES", sanitized)
            .putInt("ROUTE_MODE", spRouteMode.selectedItemPosition)
            .apply { if (force) commit() else apply() }
    }

    private fun setupListeners() {
        etCustomRoutes.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs on every keystroke. The error display is refreshed first, then the
                // sanitized entries are saved without touching the field.
                validateInputs()
                saveValues()
            }
        })

        spRouteMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateRouteModeHint(position)
                // This also fires when loadValues or resetDefaults changes the selection from
                // code, so each change is saved.
                saveValues()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        btnLoadPreset.setOnClickListener(RoutingClickListener(this, 0))

        btnImportRoutes.setOnClickListener(RoutingClickListener(this, 1))
    }

    private fun setupTooltips() {
        val showRouteModeHelp: () -> Unit = {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.route_mode_help_title))
                .setMessage(getString(R.string.tooltip_route_mode))
                .setPositiveButton("OK", null)
                .show()
        }

        // The click listener and the long-click listener both run the same dialog lambda, through
        // invokeHelpClick and onHelpLongClick.
        ivHelpRouteMode.setOnClickListener(SettingsClickListener(showRouteModeHelp, 6))
        ivHelpRouteMode.setOnLongClickListener(SettingsLongClickListener(showRouteModeHelp, 4))
    }

    private fun validateInputs(): Boolean {
        var isValid = true

        val ipText = etCustomRoutes.text.toString()

        // A blank field clears any earlier error and counts as valid.
        if (!ipText.isBlank()) {
            val invalidEntries = ipText.split(",", ";", "\n", " ")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .filterNot { it.contains(":") }
                .filter {
                    val cidr = if ("/" in it) it else "$it/32"
                    !RouteHelper.isValidCidr(cidr)
                }

            if (invalidEntries.isNotEmpty()) {
                isValid = false
                // Only the first two bad entries are shown, which keeps the error short. For
                // example, input "1.2.3, x, y" names only two of the entries that fail.
                findViewById<TextInputLayout>(R.id.tilCustomRoutes).error =
                    "Неверный формат: ${invalidEntries.take(2).joinToString(", ")}"
            } else {
                findViewById<TextInputLayout>(R.id.tilCustomRoutes).error = null
            }
        } else {
            findViewById<TextInputLayout>(R.id.tilCustomRoutes).error = null
        }

        return isValid
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_routing)

        // On API 24 and above, device-protected storage keeps these preferences readable before
        // the user first unlocks the device. The preference file name must match the one used
        // wherever the routes are read.
        prefs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            createDeviceProtectedStorageContext()
        } else {
            this
        }.getSharedPreferences("sampledevproxywrapperPrefs", MODE_PRIVATE)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = "Маршруты"

        initViews()
        setupTooltips()
        // The values are loaded before the listeners are attached, so filling the views here does
        // not trigger the watcher's save.
        loadValues()
        setupListeners()
        findViewById<View>(R.id.btnResetDefaults).setOnClickListener(RoutingClickListener(this, 2))

        findViewById<BottomNavigationView>(R.id.bottomNavigation).apply {
            selectedItemId = R.id.navigation_routing
            setOnItemSelectedListener(RoutingActivityCallbacks(this@RoutingActivity))
        }
    }

    override fun onPause() {
        super.onPause()
        // Save settings only if they are valid
        if (validateInputs()) {
            saveValues(force = true)
        }
    }
}
