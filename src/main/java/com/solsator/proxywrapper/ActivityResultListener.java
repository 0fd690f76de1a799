/*
 * Result callback for activities launched from the advanced-settings screen, with the kind fixed
 * at construction choosing the handler.
 */
package com.solsator.proxywrapper;

/**
 * Kind 0 routes to the VPN permission result handler; every other kind routes to the second
 * handler.
 */
public final class ActivityResultListener implements androidx.activity.result.ActivityResultCallback {
    public final int kind;
    public final AdvancedSettingsActivity activity;

    public ActivityResultListener(AdvancedSettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (kind) {
            case 0:
                // The cast means this callback fits only launchers whose contract yields
                // ActivityResult; any other result type throws ClassCastException.
                AdvancedSettingsActivity.onVpnPermissionResult(activity, (androidx.activity.result.ActivityResult) result);
                return;
            default:
                AdvancedSettingsActivity.onSecondActivityResult(activity, (androidx.activity.result.ActivityResult) result);
                return;
        }
    }
}
