/*
 * Checks where SplashActivity sends the user from the launcher intent. launch() builds the splash
 * from the package's launch intent with a dat extra added. Each test then reads the next started
 * activity through Screens.nextStartedActivity. Without saved credentials, LoginActivity follows
 * and the splash finishes. With remembered credentials that BackendServer knows, V2Activity
 * follows with an editor URL and the same dat value. tearDown stops the server after every test,
 * started or not.
 */
package com.zenvavio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.core.AppPreferences;

import com.zenvavio.android.app.workspace.v2.V2Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.BackendServer;

/** The launcher screen routes to the login screen or, with remembered credentials, to the workspace. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private ActivityController<SplashActivity> splash;

    private void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The same payload is checked on the workspace intent, which shows that the splash passes
        // dat on unchanged.
        launcher.putExtra("dat", "{\"page\":7}");
        splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    @After
    public void tearDown() throws Exception {
        // splash is null when launch was never reached, and then there is nothing to tear down.
        if (splash != null) splash.pause().stop().destroy();
        BackendServer.stop();
    }

    @Test
    public void withoutRememberedCredentialsOpensLogin() {
        launch();
        Intent next = Screens.nextStartedActivity(5000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void withRememberedCredentialsOpensWorkspace() throws Exception {
        BackendServer.start(8765);
        // The account is added on the server, and the same name and password are saved with
        // remember on, so the splash has credentials the server accepts.
        BackendServer.addAccount("alice", "alice@example.com", "secret12");
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.saveCredentials("alice", "secret12", "Google");
        prefs.setRememberPwdState(true);

        launch();
        Intent next = Screens.nextStartedActivity(10000);
        assertEquals(V2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(V2Activity.isEditorUrl(next.getStringExtra("loginUrl")));
        assertEquals("{\"page\":7}", next.getStringExtra("dat"));
    }
}
