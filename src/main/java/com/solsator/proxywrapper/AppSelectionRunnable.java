package com.solsator.proxywrapper;

/**
 * Runnable that forwards to one of two AppSelectionActivity tasks, chosen by mode.
 */
public final class AppSelectionRunnable implements Runnable {
    public final int mode;
    public final AppSelectionActivity activity;

    public AppSelectionRunnable(AppSelectionActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Zero selects loading; every nonzero mode refreshes instead.
        if (mode == 0) {
            AppSelectionActivity.loadInstalledApps(activity);
        } else {
            AppSelectionActivity.refreshAppList(activity);
        }
    }
}
