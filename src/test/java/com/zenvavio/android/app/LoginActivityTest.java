/*
 * Covers the login screen's e-mail and password path against the stub BackendServer: success with
 * a session cookie, wrong password, maintenance, an unreachable server, a password refused
 * locally, no network, nested dialogs and the remembered password. open builds a fresh screen and
 * submit fills and presses the form. Screens and ShownDialogs then run the paused main looper
 * until an activity starts or a dialog under the given tag shows. Tests that never start the
 * server rely on nothing listening to reach the error branches.
 */
package com.zenvavio.android.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;

import app.core.AppPreferences;
import app.dialog.AlertDialogs;

import com.zenvavio.android.R;
import com.zenvavio.android.app.workspace.v2.V2Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.BackendServer;

import java.util.ArrayList;
import java.util.List;

/** The login screen's e-mail/password login and the branches it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The screen of the running test; tearDown ends its lifecycle and stops the server whether or
     * not one was started.
     */
    private ActivityController<LoginActivity> login;

    @After
    public void tearDown() {
        if (login != null) login.pause().stop().destroy();
        BackendServer.stop();
    }

    private LoginActivity open() {
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        // A fresh install is sent on to the welcome pager once; that start is not under test here.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return login.get();
    }

    private void submit(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.username_input)).setText(email);
        ((EditText) activity.findViewById(R.id.password_input)).setText(password);
        activity.findViewById(R.id.submit_button).performClick();
    }

    private void startBackendWithAlice() throws Exception {
        BackendServer.start(8765);
        BackendServer.addAccount("alice", "alice@example.com", "secret12");
    }

    @Test
    public void passwordLoginOpensTheWorkspaceWithTheSessionCookie() throws Exception {
        BackendServer.start(8765);
        // A "+" in the e-mail must reach the server as "+", not as a space.
        BackendServer.addAccount("tom", "tom+shop@example.com", "secret12");
        submit(open(), "tom+shop@example.com", "secret12");
        // Allows up to 10000 ms of looper time, in 101 steps of 100 ms, for the login to come back
        // and the workspace to start.
        Intent next = Screens.nextStartedActivity(10000);
        assertEquals(V2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(V2Activity.isEditorUrl(next.getStringExtra("loginUrl")));
        // The session id the server last issued must be in the WebView cookie store for the stub
        // server's host, so the workspace opens already signed in.
        assertTrue(CookieManager.getInstance().getCookie("127.0.0.1").contains("PHPSESSID=" + BackendServer.getLastSessionId()));
    }

    @Test
    public void wrongPasswordShowsTheInvalidCredentialsDialog() throws Exception {
        startBackendWithAlice();
        LoginActivity activity = open();
        submit(activity, "alice@example.com", "wrong-pass");
        assertEquals(activity.getString(R.string.err_0002), ShownDialogs.text(activity, "ErrorDialog", 10000));
    }

    @Test
    public void maintenanceShowsTheMaintenanceDialog() throws Exception {
        startBackendWithAlice();
        // The account and password are valid, so only the maintenance switch decides that err_0501
        // shows instead of the workspace.
        BackendServer.setMaintenance(true);
        LoginActivity activity = open();
        submit(activity, "alice@example.com", "secret12");
        assertEquals(activity.getString(R.string.err_0501), ShownDialogs.text(activity, "ErrorDialog", 10000));
    }

    @Test
    public void unreachableServerShowsTheSystemErrorDialog() {
        // No BackendServer is started here, so the request has nowhere to go and err_0500 is
        // expected.
        LoginActivity activity = open();
        submit(activity, "alice@example.com", "secret12");
        assertEquals(activity.getString(R.string.err_0500), ShownDialogs.text(activity, "ErrorDialog", 10000));
    }

    @Test
    public void shortPasswordIsRefusedWithoutAskingTheServer() {
        LoginActivity activity = open();
        submit(activity, "alice@example.com", "12345");
        // No server runs: a request would end in the system-error text instead.
        assertEquals(activity.getString(R.string.err_0002), ShownDialogs.text(activity, "ErrorDialog", 1000));
    }

    @Test
    public void withoutNetworkOnlyTheNoNetworkDialogShows() throws Exception {
        startBackendWithAlice();
        LoginActivity activity = open();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the screen must show only NoNet: the dialog appears within
        // 1000 ms and no activity starts in the next 3000 ms, though the server would accept the
        // login.
        shadowOf(cm).setActiveNetworkInfo(null);
        submit(activity, "alice@example.com", "secret12");
        assertEquals(activity.getString(R.string.no_network_message), ShownDialogs.text(activity, "NoNet", 1000));
        assertNull(Screens.nextStartedActivity(3000));
    }

    @Test
    public void aDialogOpenedFromAnotherDialogsButtonReportsItsOwnResult() {
        LoginActivity activity = open();
        List<Integer> answers = new ArrayList<>();
        // The first dialog's listener records nothing and only opens the second, so the one
        // expected entry can come only from the second dialog's listener.
        AlertDialogs.newInstance(R.string.err_0500, 0, R.string.retry, 0, null, (first, which) ->
                AlertDialogs.newInstance(R.string.no_network_message, 0, R.string.retry, 0, null, (second, answer) -> answers.add(answer))
                        .show(activity.getFragmentManager(), "Second"))
                .show(activity.getFragmentManager(), "First");
        for (String tag : new String[] {"First", "Second"}) {
            // show only commits a fragment transaction, so the looper is idled before each lookup
            // for the dialog and its view to exist.
            shadowOf(getMainLooper()).idle();
            ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getView().findViewById(R.id.first_button).performClick();
        }
        shadowOf(getMainLooper()).idle();
        // Two clicks on first_button give one entry: BUTTON_POSITIVE from the second dialog,
        // showing that its result did not go to the first dialog's listener.
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), answers);
    }

    @Test
    public void rememberedPasswordIsRestoredOnTheNextVisit() throws Exception {
        startBackendWithAlice();
        LoginActivity activity = open();
        // Ticking remember before a successful login is what makes the next visit prefill both
        // fields.
        activity.findViewById(R.id.remember_check_box).performClick();
        submit(activity, "alice@example.com", "secret12");
        assertEquals(V2Activity.class.getName(), Screens.nextStartedActivity(10000).getComponent().getClassName());
        // Ending the first screen before opening a second models a later visit, so the fields must
        // come from stored preferences, not the old view.
        login.pause().stop().destroy();

        LoginActivity again = open();
        assertEquals("alice@example.com", ((EditText) again.findViewById(R.id.username_input)).getText().toString());
        assertEquals("secret12", ((EditText) again.findViewById(R.id.password_input)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.remember_check_box)).isChecked());

        // Unticking forgets the stored password at once.
        again.findViewById(R.id.remember_check_box).performClick();
        assertEquals("", AppPreferences.getInstance().getPassword());
    }

    @Test
    public void versionLabelOpensThePrivacyPageBeforeAnyLanguageIsStored() {
        AppPreferences.getInstance().setLanguage("");
        LoginActivity activity = open();
        // The intent is read without idling the looper, so the click on the version label must
        // start it synchronously.
        activity.findViewById(R.id.status_text).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://privacy-en.sitebuilder.example", next.getDataString());
    }
}
