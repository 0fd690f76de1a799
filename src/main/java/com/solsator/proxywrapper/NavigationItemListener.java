/*
 * Handles navigation bar item selection for two screens. Kind 0 sends the item and a scroll view
 * to the advanced-settings handler; any other kind sends it with the bottom navigation bar to the
 * main screen's handler.
 */
package com.solsator.proxywrapper;

import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

public final class NavigationItemListener implements NavigationBarView.OnItemSelectedListener {
    public final int kind;
    public final AppCompatActivity activity;
    /**
     * Stored as FrameLayout, the common base of NestedScrollView and BottomNavigationView, and
     * cast back per kind.
     */
    public final FrameLayout layout;

    public NavigationItemListener(AppCompatActivity activity, FrameLayout layout, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (kind) {
            case 0:
                return AdvancedSettingsActivity.onNavigationItemSelected((AdvancedSettingsActivity) activity, (NestedScrollView) layout, menuItem);
            default:
                return MainActivity.onNavItemSelected((MainActivity) activity, (BottomNavigationView) layout, menuItem);
        }
    }
}
