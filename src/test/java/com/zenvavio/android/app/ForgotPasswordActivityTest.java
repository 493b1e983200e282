/*
 * Drives the forgot-password screen against the stub BackendServer, which setUp starts with one
 * account and tearDown stops. Both tests go through send, which fills the user name and e-mail
 * fields, presses send and returns the ResetPasswordDialog's message. A matching pair must echo
 * the account's e-mail, and a mismatched e-mail must show the server's reason word for word.
 */
package com.zenvavio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.zenvavio.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.BackendServer;

/** Forgot password, opened from the login screen, asks the server for a reset. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {
    /**
     * Set by send so tearDown can take whichever screen was built through pause, stop and destroy.
     */
    private ActivityController<ForgotPasswordActivity> screen;

    @Before
    public void setUp() throws Exception {
        BackendServer.start(8765);
        BackendServer.addAccount("alice", "alice@example.com", "secret12");
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        BackendServer.stop();
    }

    private String send(Intent intent, String userName, String email) {
        screen = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup();
        ForgotPasswordActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.forgot_username_input)).setText(userName);
        ((EditText) activity.findViewById(R.id.forgot_email_input)).setText(email);
        activity.findViewById(R.id.forgot_send_button).performClick();
        // Waits up to 10000 ms of looper time, in 101 steps of 100 ms, and yields null if the
        // dialog never shows.
        return ShownDialogs.text(activity, "ResetPasswordDialog", 10000);
    }

    @Test
    public void resetFromTheLoginScreenShowsTheServersMessage() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // Clears starts left over from the login screen's setup, so the next started intent is the
        // one the forgot-password click produced.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        login.get().findViewById(R.id.forgot_password_button).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
        login.pause().stop().destroy();

        String shown = send(next, "alice", "alice@example.com");
        assertTrue(shown, shown.contains("alice@example.com"));
    }

    @Test
    public void unknownAccountShowsTheServersReason() {
        String shown = send(new Intent(), "alice", "someone@example.com");
        assertEquals("No account matches this user name and e-mail address.", shown);
    }
}
