package com.solsator.proxywrapper;

/**
 * Kinds 0 to 5 go to AdvancedSettingsActivity; any other kind is the RoutingActivity help click.
 */
public final class SettingsClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final kotlin.jvm.functions.Function0 owner;

    public SettingsClickListener(kotlin.jvm.functions.Function0 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (kind) {
            case 0:
                AdvancedSettingsActivity.onFirstActionClick(owner, view);
                return;
            case 1:
                AdvancedSettingsActivity.onSecondActionClick(owner, view);
                return;
            case 2:
                AdvancedSettingsActivity.onThirdActionClick(owner, view);
                return;
            case 3:
                AdvancedSettingsActivity.onFourthActionClick(owner, view);
                return;
            case 4:
                AdvancedSettingsActivity.onFifthActionClick(owner, view);
                return;
            case 5:
                AdvancedSettingsActivity.onSixthActionClick(owner, view);
                return;
            default:
                RoutingActivity.invokeHelpClick(owner, view);
                return;
        }
    }
}
