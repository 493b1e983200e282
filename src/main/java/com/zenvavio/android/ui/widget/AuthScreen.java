package com.zenvavio.android.ui.widget;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AuthScreen {
    Next("next"),
    Register("register"),
    ProTrial("pro_trial"),
    BackToLogin("login"),
    Demo("demo");
    
    /**
     * Cached entry list for the enum, built once from values().
     */
    private static final EnumEntries<AuthScreen> entries = EnumEntriesKt.enumEntries(values());
    private final String route;

    AuthScreen(String str) {
        this.route = str;
    }

    public String getDestination() {
        return route;
    }
}
