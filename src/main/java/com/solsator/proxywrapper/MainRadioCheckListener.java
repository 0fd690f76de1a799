package com.solsator.proxywrapper;

import android.widget.RadioGroup;

/**
 * Radio group listener that forwards to one of two MainActivity handlers, chosen by mode.
 */
public final class MainRadioCheckListener implements RadioGroup.OnCheckedChangeListener {
    /**
     * Set once by the constructor, so each listener instance keeps one behavior for its life.
     */
    public final int mode;
    public final MainActivity activity;

    public MainRadioCheckListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Mode 0 routes to the stopped-state handler; any other mode gets the general handler.
        if (mode == 0) {
            MainActivity.onCountryCheckedWhileStopped(activity, group, checkedId);
        } else {
            MainActivity.onCountryChecked(activity, group, checkedId);
        }
    }
}
