/*
 * Holds a generated user name and password as volatile statics shared across threads.
 */
package com.solsator.proxywrapper;

public final class ProxyVpnServiceKt {
    static volatile String generatedPass;
    static volatile String generatedUser;
}
