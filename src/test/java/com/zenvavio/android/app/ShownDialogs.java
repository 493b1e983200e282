package com.zenvavio.android.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.TextView;

import com.zenvavio.android.R;

import java.time.Duration;

/** Runs the main looper until the activity shows an AlertDialogs fragment under a tag. */
final class ShownDialogs {
    private ShownDialogs() {
    }

    /** The message text of the dialog shown under the tag, or null when none shows in time. */
    static String text(Activity activity, String tag, long maxMillis) {
        for (long t = 0; t <= maxMillis; t += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            // A fragment found by its tag may have no view yet; the text is read only once its
            // view exists.
            if (dialog != null && dialog.getView() != null) {
                // row_title_text is the message row of the AlertDialogs layout.
                return ((TextView) dialog.getView().findViewById(R.id.row_title_text)).getText().toString();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Callers that call contains() on the result fail with a NullPointerException when nothing
        // showed.
        return null;
    }
}
