package com.solsator.proxywrapper;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Runnable that applies one of three MainActivity navigation resets to the given view, chosen by mode.
 */
public final class MainNavigationRunnable implements Runnable {
    public final int mode;
    /**
     * The view is passed straight through; no activity reference is held here.
     */
    public final BottomNavigationView view;

    public MainNavigationRunnable(BottomNavigationView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        // Modes 0 and 1 are matched exactly; every other value, including negatives, resets after
        // settings.
        if (mode == 0) {
            MainActivity.resetNavToHomeAfterRouting(view);
        } else if (mode == 1) {
            MainActivity.resetNavToHomeAfterLogs(view);
        } else {
            MainActivity.resetNavToHomeAfterSettings(view);
        }
    }
}
