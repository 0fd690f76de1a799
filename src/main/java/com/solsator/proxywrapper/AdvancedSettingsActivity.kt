package com.solsator.proxywrapper

import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton

import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView

// SKELETON: only the entries the listener classes call; the advanced settings work fills it in.
class AdvancedSettingsActivity : AppCompatActivity() {
    companion object {
        @JvmStatic fun onFirstButtonClick(activity: AdvancedSettingsActivity, view: View) {}
        @JvmStatic fun onSecondButtonClick(activity: AdvancedSettingsActivity, view: View) {}
        @JvmStatic fun onThirdButtonClick(activity: AdvancedSettingsActivity, view: View) {}
        @JvmStatic fun onFourthButtonClick(activity: AdvancedSettingsActivity, view: View) {}
        @JvmStatic fun onFifthButtonClick(activity: AdvancedSettingsActivity, view: View) {}
        @JvmStatic fun onSixthButtonClick(activity: AdvancedSettingsActivity, view: View) {}
        @JvmStatic fun onFirstActivityResult(activity: AdvancedSettingsActivity, result: ActivityResult) {}
        @JvmStatic fun onSecondActivityResult(activity: AdvancedSettingsActivity, result: ActivityResult) {}
        @JvmStatic fun onConfirm(activity: AdvancedSettingsActivity, dialog: DialogInterface, which: Int) {}
        @JvmStatic fun onCancel(activity: AdvancedSettingsActivity, dialog: DialogInterface, which: Int) {}
        @JvmStatic fun onFirstSwitchChanged(activity: AdvancedSettingsActivity, button: CompoundButton, isChecked: Boolean) {}
        @JvmStatic fun onSecondSwitchChanged(activity: AdvancedSettingsActivity, button: CompoundButton, isChecked: Boolean) {}
        @JvmStatic fun onThirdSwitchChanged(activity: AdvancedSettingsActivity, button: CompoundButton, isChecked: Boolean) {}
        @JvmStatic fun onFourthSwitchChanged(activity: AdvancedSettingsActivity, button: CompoundButton, isChecked: Boolean) {}
        @JvmStatic fun onFifthSwitchChanged(activity: AdvancedSettingsActivity, button: CompoundButton, isChecked: Boolean) {}
        @JvmStatic fun onSixthSwitchChanged(activity: AdvancedSettingsActivity, button: CompoundButton, isChecked: Boolean) {}
        @JvmStatic fun onSeventhSwitchChanged(activity: AdvancedSettingsActivity, button: CompoundButton, isChecked: Boolean) {}
        @JvmStatic fun onNavigationItemSelected(activity: AdvancedSettingsActivity, scroll: NestedScrollView, item: MenuItem): Boolean = false
        @JvmStatic fun onPopupMenuItemClick(activity: AdvancedSettingsActivity, item: MenuItem): Boolean = false
        @JvmStatic fun onFirstActionClick(owner: Function0<*>, view: View) {}
        @JvmStatic fun onSecondActionClick(owner: Function0<*>, view: View) {}
        @JvmStatic fun onThirdActionClick(owner: Function0<*>, view: View) {}
        @JvmStatic fun onFourthActionClick(owner: Function0<*>, view: View) {}
        @JvmStatic fun onFifthActionClick(owner: Function0<*>, view: View) {}
        @JvmStatic fun onSixthActionClick(owner: Function0<*>, view: View) {}
        @JvmStatic fun onFirstActionLongClick(owner: Function0<*>, view: View): Boolean = false
        @JvmStatic fun onSecondActionLongClick(owner: Function0<*>, view: View): Boolean = false
        @JvmStatic fun onThirdActionLongClick(owner: Function0<*>, view: View): Boolean = false
        @JvmStatic fun onFourthActionLongClick(owner: Function0<*>, view: View): Boolean = false
    }
}
