/*
 * Runs the Google, Facebook and Apple buttons on the login screen against the stub BackendServer,
 * each with an account the provider's static test list hands back. Success must start V2Activity
 * and switch on that provider's flag in AppPreferences; failures must show the server's reason or
 * the cancel text. For Apple the test plays the browser: appleReturn fetches the opened page and
 * turns its redirect into the intent that deliver hands to the manifest's activity.
 */
package com.zenvavio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.credentials.CredentialManager;

import app.core.AppPreferences;

import com.facebook.login.LoginManager;
import com.zenvavio.android.R;
import com.zenvavio.android.app.workspace.v2.V2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.BackendServer;

/** Google, Facebook and Apple sign-in from the login screen, verified with the server. */
@RunWith(RobolectricTestRunner.class)
public class SignInProvidersTest {
    private ActivityController<LoginActivity> login;

    @Before
    public void setUp() throws Exception {
        BackendServer.start(8765);
        BackendServer.addAccount("alice", "alice@example.com", "secret12");
    }

    @After
    public void tearDown() {
        if (login != null) login.pause().stop().destroy();
        BackendServer.stop();
        // The provider account lists are static, so they are emptied after each test; otherwise a
        // later test would be signed in with them.
        CredentialManager.clearAccounts();
        LoginManager.clearAccounts();
    }

    private LoginActivity open() {
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        // Clears the starts from setup so the first intent read afterwards is caused by the test's
        // click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return login.get();
    }

    @Test
    public void googleSignInOpensTheWorkspaceAndSignsInSilentlyNextTime() {
        CredentialManager.addAccount("alice@example.com");
        open().findViewById(R.id.google_button).performClick();
        Intent next = Screens.nextStartedActivity(10000);
        assertEquals(V2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(V2Activity.isEditorUrl(next.getStringExtra("loginUrl")));
        assertTrue(AppPreferences.getInstance().isGoogleLoginEnabled());
        login.pause().stop().destroy();

        // The next visit signs in on resume with the account authorized above.
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        // No button is pressed here, so the V2Activity start must come from the screen's own
        // resume path.
        assertEquals(V2Activity.class.getName(), Screens.nextStartedActivity(10000).getComponent().getClassName());
    }

    @Test
    public void googleAccountUnknownToTheServerShowsTheServersReason() {
        CredentialManager.addAccount("nobody@example.com");
        LoginActivity activity = open();
        activity.findViewById(R.id.google_button).performClick();
        String shown = ShownDialogs.text(activity, "ErrorDialog", 10000);
        // The server rejects the unregistered e-mail, and its reason, which names that e-mail,
        // must reach ErrorDialog.
        assertTrue(shown, shown.contains("nobody@example.com"));
    }

    @Test
    public void facebookSignInOpensTheWorkspace() {
        LoginManager.addAccount("alice@example.com");
        open().findViewById(R.id.facebook_button).performClick();
        Intent next = Screens.nextStartedActivity(10000);
        assertEquals(V2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppPreferences.getInstance().isFacebookLoginEnabled());
    }

    /** Signs in with Apple and plays the browser: opens the server's page and returns where it redirects. */
    private Intent appleReturn(String pageQuery) throws Exception {
        open().findViewById(R.id.apple_button).performClick();
        Intent browser = Screens.nextStartedActivity(10000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The test opens the browser's data URI plus pageQuery over plain HTTP; an empty query is
        // the normal path and "&cancel=1" the cancelled one.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString() + pageQuery).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the app's return URI,
        // can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Paused and stopped but not destroyed, as when the browser covers it; the cancel test
        // restarts this same screen.
        login.pause().stop();
        return new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
    }

    /** Starts the activity that the manifest declares for the URI, as Android does. */
    private static void deliver(Intent intent) throws Exception {
        // Resolves through the manifest's intent filters, so a return URI that no activity handles
        // fails here with a null target.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup();
    }

    @Test
    public void appleSignInReturnsFromTheBrowserToTheWorkspace() throws Exception {
        BackendServer.addAppleAccount("alice@example.com");
        deliver(appleReturn(""));
        // The activity started by deliver must go on to V2Activity with an editor URL and set the
        // Apple flag.
        Intent next = Screens.nextStartedActivity(10000);
        assertEquals(V2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(V2Activity.isEditorUrl(next.getStringExtra("loginUrl")));
        assertTrue(AppPreferences.getInstance().isAppleLoginEnabled());
    }

    @Test
    public void cancelledAppleSignInShowsItsErrorOnTheLoginScreen() throws Exception {
        deliver(appleReturn("&cancel=1"));
        // A cancelled return must lead back to LoginActivity; restarting the kept screen then
        // shows OAuthLoginErrorDialog with oauth_cancelled within 2000 ms and leaves the Apple
        // flag off.
        assertEquals(LoginActivity.class.getName(), Screens.nextStartedActivity(10000).getComponent().getClassName());
        login.restart().resume();
        String shown = ShownDialogs.text(login.get(), "OAuthLoginErrorDialog", 2000);
        assertEquals(login.get().getString(R.string.oauth_cancelled), shown);
        assertFalse(AppPreferences.getInstance().isAppleLoginEnabled());
    }
}
