/*
 * Covers SplashActivity's start-up branches: no network, an offered update, remembered credentials
 * that the server refuses or answers with a URL outside the editor, a missing WebView, and shared
 * text. Most tests build the activity through setup and let Screens run the paused main looper
 * until LoginActivity starts. The update tests build it only through create and feed it a
 * FakeAppUpdateManager's result instead.
 */
package com.zenvavio.android.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.core.AppPreferences;

import com.zenvavio.android.R;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.BackendServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The start-up branches: offline, in-app update, refused credentials, missing WebView, shared text. */
@RunWith(RobolectricTestRunner.class)
public class SplashBranchesTest {
    private ActivityController<SplashActivity> splash;

    @After
    public void tearDown() {
        // webViewAvailable is static, so it is put back to true after every test rather than
        // staying false after missingWebViewOffersTheStore.
        SDApplication.webViewAvailable = true;
        if (splash != null) splash.pause().stop().destroy();
        BackendServer.stop();
    }

    @Test
    public void offlineSkipsUpdateCheckAndOpensLoginAfterTwoSeconds() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Offline, no update manager is made at all.
        assertNull(splash.get().updateManager);
        assertNull(Screens.nextStartedActivity(1800));
        // Two windows: nothing may start within 1900 ms of looper time (19 steps), and login must
        // start in the following 500 ms (5 steps), so the delay falls between about 1.9 and 2.4 s.
        assertEquals(LoginActivity.class.getName(), Screens.nextStartedActivity(400).getComponent().getClassName());
    }

    /**
     * Builds only to create, swaps in the fake manager, then registers the activity as the success
     * listener of the fake's update info, so the activity reacts to the offered versionCode.
     */
    private FakeAppUpdateManager offerUpdate(int versionCode) {
        splash = Robolectric.buildActivity(SplashActivity.class).create();
        FakeAppUpdateManager fake = new FakeAppUpdateManager(splash.get());
        fake.setUpdateAvailable(versionCode, AppUpdateType.IMMEDIATE);
        splash.get().updateManager = fake;
        fake.getAppUpdateInfo().addOnSuccessListener(splash.get());
        return fake;
    }

    @Test
    public void oddVersionStartsImmediateUpdateInsteadOfLogin() {
        FakeAppUpdateManager fake = offerUpdate(3);
        // Version 3 is odd: no activity starts in 6000 ms, and the immediate update flow is
        // showing instead.
        assertNull(Screens.nextStartedActivity(6000));
        assertTrue(fake.isImmediateFlowVisible());
    }

    @Test
    public void evenVersionIsNotForcedAndStartUpGoesOn() {
        FakeAppUpdateManager fake = offerUpdate(4);
        // Version 4 is even: login starts within 6000 ms and the immediate flow never appears.
        assertEquals(LoginActivity.class.getName(), Screens.nextStartedActivity(6000).getComponent().getClassName());
        assertTrue(!fake.isImmediateFlowVisible());
    }

    @Test
    public void refusedRememberedPasswordOpensLogin() throws Exception {
        BackendServer.start(8765);
        BackendServer.addAccount("bob", "bob@example.com", "secret12");
        // Remembered credentials with a password the account does not have; the server refuses
        // them and splash must fall back to login.
        AppPreferences.getInstance().saveCredentials("bob", "wrong-password", "Google");
        AppPreferences.getInstance().setRememberPwdState(true);
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), Screens.nextStartedActivity(10000).getComponent().getClassName());
    }

    @Test
    public void networkLostBeforeTheSilentLoginOpensLogin() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is dropped after setup, so splash's later step must notice it and open login
        // within 5000 ms.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(LoginActivity.class.getName(), Screens.nextStartedActivity(5000).getComponent().getClassName());
    }

    @Test
    public void loginUrlOutsideTheEditorOpensLogin() throws Exception {
        // Takes the port BackendServer uses elsewhere with a server that answers every path with
        // an ok reply carrying a URL outside the editor, so the login succeeds yet must not open
        // the workspace.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        other.createContext("/", exchange -> {
            byte[] reply = "{\"result\":\"ok\",\"data\":{\"url\":\"http://127.0.0.1:8765/site\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        other.start();
        try {
            AppPreferences.getInstance().saveCredentials("bob", "secret12", "Google");
            AppPreferences.getInstance().setRememberPwdState(true);
            splash = Robolectric.buildActivity(SplashActivity.class).setup();
            assertEquals(LoginActivity.class.getName(), Screens.nextStartedActivity(10000).getComponent().getClassName());
        } finally {
            // Stops at once in finally, so the port is free for the next test even if the
            // assertion fails.
            other.stop(0);
        }
    }

    @Test
    public void missingWebViewOffersTheStore() {
        SDApplication.webViewAvailable = false;
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.get().getString(R.string.webview_message), shadowOf(dialog).getMessage().toString());
        // Pressing the dialog's positive button must, after an idle, start a store intent for the
        // system WebView package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.webview", store.getDataString());
    }

    @Test
    public void sharedTextIsCopiedToTheClipboard() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "my site notes");
        splash = Robolectric.buildActivity(SplashActivity.class, send).setup();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // No idle runs after setup, so the text must already be the clipboard's first item when
        // the lifecycle calls return.
        assertEquals("my site notes", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
