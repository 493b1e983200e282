package com.zenvavio.android.ui.widget;

import kotlin.enums.EnumEntriesKt;

public enum AuthScreen {
    Next("next"),
    Register("register"),
    ProTrial("pro_trial"),
    BackToLogin("login");
    
    /**
     * Cached entry list for the enum, built once from values().
     */
    private static final l3.a_2 entries = EnumEntriesKt.enumEntries(values());
    private final String route;

    AuthScreen(String str) {
        this.route = str;
    }
}
