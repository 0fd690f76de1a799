/*
 * Click listener for help icons. Kinds 0 to 5 open the matching advanced-settings help, and any
 * other kind opens the routing screen's help; each handler gets the stored Function0 owner and the
 * clicked view.
 */
package com.solsator.proxywrapper;

public final class SettingsClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final kotlin.jvm.functions.Function0 owner;

    public SettingsClickListener(kotlin.jvm.functions.Function0 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(android.view.View view) {
        // The numbering differs from SettingsLongClickListener, where kind 2 means manual mode
        // rather than bypass LAN, so pick kinds per class.
        switch (kind) {
            case 0:
                AdvancedSettingsActivity.onSocksModeHelpClick(owner, view);
                return;
            case 1:
                AdvancedSettingsActivity.onProxyOnlyHelpClick(owner, view);
                return;
            case 2:
                AdvancedSettingsActivity.onBypassLanHelpClick(owner, view);
                return;
            case 3:
                AdvancedSettingsActivity.onEnableIpv6HelpClick(owner, view);
                return;
            case 4:
                AdvancedSettingsActivity.onManualModeHelpClick(owner, view);
                return;
            case 5:
                AdvancedSettingsActivity.onDnsStrategyHelpClick(owner, view);
                return;
            default:
                RoutingActivity.invokeHelpClick(owner, view);
                return;
        }
    }
}
