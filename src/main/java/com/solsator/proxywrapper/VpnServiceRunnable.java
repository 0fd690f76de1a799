/*
 * Wraps one of six static ProxyVpnService tasks as a Runnable, chosen by a mode fixed at
 * construction. It does no threading itself, so the task runs on whichever thread or handler
 * executes it.
 */
package com.solsator.proxywrapper;

/**
 * Runnable that forwards to one of several ProxyVpnService tasks, chosen by mode.
 */
public final class VpnServiceRunnable implements Runnable {
    public final int mode;
    public final ProxyVpnService service;

    public VpnServiceRunnable(ProxyVpnService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        // Modes 0 to 4 each select one task, checked in order.
        if (mode == 0) {
            ProxyVpnService.showNetworkLossToast(service);
        } else if (mode == 1) {
            ProxyVpnService.showRoutingFallbackToast(service);
        } else if (mode == 2) {
            ProxyVpnService.runBinaryInBackground(service);
        } else if (mode == 3) {
            ProxyVpnService.waitForProxyInBackground(service);
        } else if (mode == 4) {
            ProxyVpnService.showTun2proxyAlreadyRunningToast(service);
        } else {
            // Any mode outside 0 to 4, including negatives, lands here.
            ProxyVpnService.notifyProxyWaitTimeout(service);
        }
    }
}
