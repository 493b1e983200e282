/*
 * Lists auth screen targets, each holding a destination string; BackToLogin's destination is
 * "login", not its own name.
 */
package com.zenvavio.android.ui.widget;

public enum AuthScreen {
    Next("next"),
    Register("register"),
    ProTrial("pro_trial"),
    BackToLogin("login"),
    Demo("demo");
    
    private final String destination;

    AuthScreen(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }
}
