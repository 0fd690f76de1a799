/*
 * Long-click counterpart for help icons that returns the handler's answer on whether the press was
 * consumed. Kinds 0 to 3 target socks mode, proxy-only, manual mode and DNS strategy help; other
 * kinds go to the routing help.
 */
package com.solsator.proxywrapper;

public final class SettingsLongClickListener implements android.view.View.OnLongClickListener {
    public final int kind;
    public final kotlin.jvm.functions.Function0 owner;

    public SettingsLongClickListener(kotlin.jvm.functions.Function0 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean onLongClick(android.view.View view) {
        // There is no long-click case for bypass LAN or IPv6 help; kinds 4 and up reach the
        // routing handler.
        switch (kind) {
            case 0:
                return AdvancedSettingsActivity.onSocksModeHelpLongClick(owner, view);
            case 1:
                return AdvancedSettingsActivity.onProxyOnlyHelpLongClick(owner, view);
            case 2:
                return AdvancedSettingsActivity.onManualModeHelpLongClick(owner, view);
            case 3:
                return AdvancedSettingsActivity.onDnsStrategyHelpLongClick(owner, view);
            default:
                return RoutingActivity.onHelpLongClick(owner, view);
        }
    }
}
