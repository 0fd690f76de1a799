/*
 * Routes an activity result to one of three static MainActivity handlers, picked by a mode fixed
 * at construction. Because the callback interface is raw, the result arrives as Object and each
 * branch casts it to the type its handler expects.
 */
package com.solsator.proxywrapper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Activity result callback that forwards to one of three MainActivity handlers, chosen by mode.
 */
public final class MainActivityResultCallback implements ActivityResultCallback {
    public final int mode;
    public final MainActivity activity;

    public MainActivityResultCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        // Modes 0 and 1 need an ActivityResult; any other mode needs a Boolean.
        if (mode == 0) {
            MainActivity.onVpnPermissionResult(activity, (ActivityResult) result);
        } else if (mode == 1) {
            MainActivity.onVpnPermissionOnlyResult(activity, (ActivityResult) result);
        } else {
            // Unboxing a null result here throws NullPointerException, and a non-Boolean result
            // throws ClassCastException.
            boolean granted = (Boolean) result;
            MainActivity.onPermissionResult(activity, granted);
        }
    }
}
