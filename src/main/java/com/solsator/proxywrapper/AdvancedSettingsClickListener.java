/*
 * Turns a dialog button press into one of two static AdvancedSettingsActivity calls. The mode is
 * fixed at construction and selects the handler, and the dialog and button index pass through
 * unchanged.
 */
package com.solsator.proxywrapper;

import android.content.DialogInterface;

/**
 * Dialog click listener that forwards to one of two AdvancedSettingsActivity handlers, chosen by mode.
 */
public final class AdvancedSettingsClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AdvancedSettingsActivity activity;

    public AdvancedSettingsClickListener(AdvancedSettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only mode 0 reaches onConfirm; every other value, including negatives, falls to
        // onCancel.
        if (mode == 0) {
            AdvancedSettingsActivity.onConfirm(activity, dialog, which);
        } else {
            AdvancedSettingsActivity.onCancel(activity, dialog, which);
        }
    }
}
