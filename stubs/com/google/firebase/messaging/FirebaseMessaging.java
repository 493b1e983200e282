// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): FirebaseMessaging.
// There is no push service here: getToken() answers this install's registration token, made once
// and kept in the app's private preferences, as a gms Task like the library's.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
    private static final String PREFERENCES = "com.google.firebase.messaging.standin";
    private static final String TOKEN_KEY = "token";
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    /**
     * This never throws. When no default FirebaseApp exists, the library throws here, but this
     * stub fails getToken's task instead.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        Context app = application();
        if (app == null) {
            return Tasks.forException(new IllegalStateException("Default FirebaseApp is not initialized in this process."));
        }
        synchronized (FirebaseMessaging.class) {
            SharedPreferences prefs = app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = prefs.getString(TOKEN_KEY, null);
            if (token == null) {
                // installation id + ":" + registration part, the shape of an FCM token
                token = random(16) + ":APA91b" + random(100);
                prefs.edit().putString(TOKEN_KEY, token).commit();
            }
            return Tasks.forResult(token);
        }
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The running app (the library reaches it through FirebaseApp, which its provider sets up). */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
