package com.solsator.proxywrapper;

import android.view.View;

/**
 * View click listener that forwards to one of three MainActivity handlers, chosen by mode.
 */
public final class MainClickListener implements View.OnClickListener {
    /**
     * Never changed after construction, so the chosen handler is fixed per instance.
     */
    public final int mode;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Modes 0 and 1 are matched exactly; any other value toggles the proxy service.
        if (mode == 0) {
            MainActivity.showDnsPresetsMenu(activity, v);
        } else if (mode == 1) {
            MainActivity.openAppSelection(activity, v);
        } else {
            MainActivity.toggleProxyService(activity, v);
        }
    }
}
