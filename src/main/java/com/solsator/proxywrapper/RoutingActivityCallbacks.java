/*
 * Adapts two unrelated callbacks, a picked URI result and a bottom-navigation selection, onto
 * static RoutingActivity methods. One instance can serve both registrations because it holds only
 * the activity.
 */
package com.solsator.proxywrapper;

import android.net.Uri;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.material.navigation.NavigationBarView;

/**
 * Forwards a picked URI and navigation item selections to RoutingActivity.
 */
public final class RoutingActivityCallbacks implements ActivityResultCallback, NavigationBarView.OnItemSelectedListener {
    public final RoutingActivity activity;

    public RoutingActivityCallbacks(RoutingActivity activity) {
        this.activity = activity;
    }

    /**
     * A null result passes the cast unchanged, so onImportUriPicked receives null when no URI was
     * returned.
     */
    @Override
    public void onActivityResult(Object uri) {
        RoutingActivity.onImportUriPicked(activity, (Uri) uri);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The returned boolean is handed back to the navigation bar, which shows the item as
        // selected only when it is true.
        return RoutingActivity.onNavItemSelected(activity, item);
    }
}
