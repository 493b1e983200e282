package com.zenvavio.android.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Runs the app's main looper (paused mode) until it starts another activity. */
final class Screens {
    private Screens() {
    }

    /**
     * Advances the main looper in 100 ms steps, up to maxMillis of app time, giving background
     * threads (AsyncTask, HTTP) real time between steps; returns the first activity started.
     */
    static Intent nextStartedActivity(long maxMillis) {
        // With maxMillis 10000 this makes 101 steps: 10,100 ms of app time and at least 2,020 ms
        // of real sleep.
        for (long t = 0; t <= maxMillis; t += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            try {
                // Real sleep lets background threads finish; idleFor only advances the looper
                // clock.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling.
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }
}
