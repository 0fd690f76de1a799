package com.solsator.proxywrapper;

import android.os.LocaleList;

public abstract class LocaleListHelper {

    /** Returns whether the given locale list equals the other object. */
    public static boolean matchesLocaleList(Object implementation, LocaleList localeList) {
        // Calls equals on localeList, so a null localeList throws while a null implementation
        // gives false.
        return localeList.equals(implementation);
    }
}
