/*
 * Single click listener for the advanced-settings screen's buttons. The kind fixed at construction
 * picks which static handler on the activity receives the click and the clicked view.
 */
package com.solsator.proxywrapper;

/**
 * Kinds 0 to 4 each have their own handler; any higher kind falls to the bind-address presets
 * handler.
 */
public final class ActivityClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final AdvancedSettingsActivity activity;

    public ActivityClickListener(AdvancedSettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Kind is final, so each button needs its own instance built with the matching kind; any
        // number outside 0 to 4, negatives included, reaches the presets handler.
        switch (kind) {
            case 0:
                AdvancedSettingsActivity.onSaveClick(activity, view);
                return;
            case 1:
                AdvancedSettingsActivity.onResetClick(activity, view);
                return;
            case 2:
                AdvancedSettingsActivity.onShowReadmeClick(activity, view);
                return;
            case 3:
                AdvancedSettingsActivity.onGithubLinkClick(activity, view);
                return;
            case 4:
                AdvancedSettingsActivity.onLicenseClick(activity, view);
                return;
            default:
                AdvancedSettingsActivity.onBindAddressPresetsClick(activity, view);
                return;
        }
    }
}
