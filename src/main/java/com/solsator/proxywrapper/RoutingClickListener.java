package com.solsator.proxywrapper;

import android.view.View;

/**
 * View click listener that forwards to one of three RoutingActivity handlers, chosen by mode.
 */
public final class RoutingClickListener implements View.OnClickListener {
    public final int mode;
    public final RoutingActivity activity;

    public RoutingClickListener(RoutingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Only mode 0 shows the menu and mode 1 imports; any other value triggers reset.
        if (mode == 0) {
            RoutingActivity.showPresetMenu(activity, v);
        } else if (mode == 1) {
            RoutingActivity.onImportClick(activity, v);
        } else {
            RoutingActivity.onResetClick(activity, v);
        }
    }
}
