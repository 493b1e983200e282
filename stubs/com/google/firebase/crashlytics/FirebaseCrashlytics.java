// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): FirebaseCrashlytics.
// Nothing is sent anywhere: log lines are kept locally, as Crashlytics keeps them until a report,
// up to 64 KB (oldest dropped first), and written to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

public class FirebaseCrashlytics {
    private static final int MAX_LOG_CHARS = 64 * 1024;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Deque<String> logs = new ArrayDeque<>();
    private int logChars;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        Log.d("FirebaseCrashlytics", message);
        logs.addLast(message);
        logChars += message.length();
        while (logChars > MAX_LOG_CHARS && logs.size() > 1) {
            logChars -= logs.removeFirst().length();
        }
    }
}
