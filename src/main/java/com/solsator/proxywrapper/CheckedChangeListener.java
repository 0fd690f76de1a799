/*
 * Routes switch and checkbox changes on the advanced-settings screen to per-option static handlers
 * on the activity. The kind given at construction chooses the handler, which receives the button
 * and its new checked state.
 */
package com.solsator.proxywrapper;

import android.view.KeyEvent;
import android.widget.CompoundButton;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    /**
     * Typed as KeyEvent.Callback, which both activities and views implement; kinds 0 to 6 cast it
     * to AdvancedSettingsActivity, so any other target for those kinds throws ClassCastException
     * on the first change.
     */
    public final KeyEvent.Callback target;

    public CheckedChangeListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (kind) {
            case 0:
                AdvancedSettingsActivity.onSocksModeChanged((AdvancedSettingsActivity) target, button, isChecked);
                return;
            case 1:
                AdvancedSettingsActivity.onProxyOnlyChanged((AdvancedSettingsActivity) target, button, isChecked);
                return;
            case 2:
                AdvancedSettingsActivity.onBypassLanChanged((AdvancedSettingsActivity) target, button, isChecked);
                return;
            case 3:
                AdvancedSettingsActivity.onEnableIpv6Changed((AdvancedSettingsActivity) target, button, isChecked);
                return;
            case 4:
                AdvancedSettingsActivity.onManualModeChanged((AdvancedSettingsActivity) target, button, isChecked);
                return;
            case 5:
                AdvancedSettingsActivity.onDisableAuthChanged((AdvancedSettingsActivity) target, button, isChecked);
                return;
            case 6:
                AdvancedSettingsActivity.onManualLoginPasswordChanged((AdvancedSettingsActivity) target, button, isChecked);
                return;
            // Any other kind would be a Chip forwarding to its own listener, but Chip (material
            // 1.6.0) keeps that listener private, so there is none to forward to.
            default:
                // Unknown kinds do nothing, and the button keeps the state the user set.
                return;
        }
    }
}
