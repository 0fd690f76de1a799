/*
 * Turns a dialog button press into a static call on one of two activities. The activity and a mode
 * switch are fixed at construction, and onClick passes the dialog and button index through
 * unchanged.
 */
package com.solsator.proxywrapper;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Dialog click listener that forwards to a MainActivity or RoutingActivity handler, chosen by mode.
 */
public final class ActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AppCompatActivity activity;

    public ActivityDialogClickListener(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 0 needs a MainActivity and any other value needs a RoutingActivity; a mismatched
        // pair fails the cast with ClassCastException only when the dialog is clicked.
        if (mode == 0) {
            MainActivity.onProxyOnlyConfirmed((MainActivity) activity, dialog, which);
        } else {
            RoutingActivity.onResetConfirmed((RoutingActivity) activity, dialog, which);
        }
    }
}
