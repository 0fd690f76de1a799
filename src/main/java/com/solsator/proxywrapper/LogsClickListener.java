package com.solsator.proxywrapper;

import android.view.View;

/**
 * View click listener that forwards to one of two LogsActivity handlers, chosen by mode.
 */
public final class LogsClickListener implements View.OnClickListener {
    public final int mode;
    public final LogsActivity activity;

    public LogsClickListener(LogsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Mode 0 copies the log; any other value clears it, so a mistyped mode clears.
        if (mode == 0) {
            LogsActivity.copyLog(activity, v);
        } else {
            LogsActivity.clearLog(activity, v);
        }
    }
}
