// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), FirebaseAnalytics: only the members
// the app calls. Nothing is sent anywhere: each event and user property is kept in memory on this device and
// written to the log (tag "FirebaseAnalytics").
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final List<String> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * This throws until getInstance(context) has run, while the library's Firebase.analytics needs
     * only an initialized FirebaseApp.
     */
    static synchronized FirebaseAnalytics defaultInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseAnalytics.getInstance(context) has not been called");
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        String entry = name + " " + describe(params);
        synchronized (events) {
            events.add(entry);
        }
        Log.i(TAG, "logEvent " + entry);
    }

    public void setUserProperty(String name, String value) {
        String entry = "user_property " + name + "=" + value;
        synchronized (events) {
            events.add(entry);
        }
        Log.i(TAG, entry);
    }

    private static String describe(Bundle params) {
        if (params == null) return "{}";
        StringBuilder sb = new StringBuilder("{");
        for (String key : params.keySet()) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(key).append('=').append(params.get(key));
        }
        return sb.append('}').toString();
    }
}
