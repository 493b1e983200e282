package base;

import app.core.AppPreferences;

import com.zenvavio.android.BuildConfig;

/**
 * Start-up step run by SDApplication once the preferences are ready: records the running app
 * version, which the login screen and the temp file names read back as "app.version".
 */
public abstract class AppSetup {

    public static void init() {
        // Written on every start, so the stored version follows each app update.
        AppPreferences.getInstance().setAppVersion(BuildConfig.VERSION_NAME);
    }
}
