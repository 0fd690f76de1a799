/*
 * Dispatches popup menu clicks by kind: 0 to the advanced-settings menu, 1 to the main screen's
 * DNS preset picker, and any other kind to the routing screen's presets.
 */
package com.solsator.proxywrapper;

import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

public final class PopupItemListener implements PopupMenu.OnMenuItemClickListener {
    public final int kind;
    public final AppCompatActivity activity;

    public PopupItemListener(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // The handler's boolean is returned as is and tells the popup whether the click was
        // consumed.
        switch (kind) {
            case 0:
                return AdvancedSettingsActivity.onPopupMenuItemClick((AdvancedSettingsActivity) activity, menuItem);
            case 1:
                return MainActivity.onDnsPresetSelected((MainActivity) activity, menuItem);
            default:
                return RoutingActivity.onPresetMenuItemClick((RoutingActivity) activity, menuItem);
        }
    }
}
