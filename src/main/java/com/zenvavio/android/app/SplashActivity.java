/*
 * Splash screen that decides, after an in-app update check, whether to resume an update, log in
 * silently with stored credentials and open the workspace editor, or fall back to the login
 * screen. onCreate sets up the window, handler and preferences, or only shows a WebView dialog if
 * application setup failed; onResume queries the update manager, whose result reaches
 * handleUpdateInfo or onUpdateInfoFailure, and both lead to proceedWithoutUpdate unless an update
 * flow starts. proceedWithoutUpdate runs attemptLogin after a delay or, after recreation,
 * schedules the login screen, and the login callbacks schedule either the workspace or the login
 * screen. The flags mLoginStarted, mStartedWorkspace and mFinishedWorkspace are shared by these
 * steps, saved across recreation, and gate the delayed login fallbacks.
 */
package com.zenvavio.android.app;

import com.google.android.gms.tasks.OnSuccessListener;

import iab.OAuthLinkTask;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import app.core.AppPreferences;
import app.core.LocaleService;

import app.support.AppAnalytics;
import app.support.DeviceInfo;

import com.google.common.base.Strings;
import com.zenvavio.android.R;
import com.zenvavio.android.app.workspace.v2.V2Activity;

public class SplashActivity extends BaseActivity implements OnSuccessListener<AppUpdateInfo> {

    /**
     * Set only by onSaveInstanceState and onRestoreInstanceState and cleared in onDestroy;
     * non-null means the activity was recreated, which makes proceedWithoutUpdate skip the
     * automatic login.
     */
    private Bundle mSavedInstanceState;
    private Handler mHandler;
    private AppPreferences mPreferences;
    private String mLoginUrl;
    private boolean mStartedWorkspace = false;
    private boolean mFinishedWorkspace = false;
    /**
     * True once a login-screen transition has been posted; proceedWithoutUpdate checks it so it
     * does not post a second one.
     */
    private boolean mLoginStarted = false;
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    private String mAppVersion = "";
    AppUpdateManager updateManager;

    /**
     * Requires at least six characters, e.g. "abc12" is rejected and "abc123" accepted; null and
     * empty fail the first check.
     */
    private boolean isValidPassword(String pwd) {
        return !Strings.isNullOrEmpty(pwd) && pwd.length() >= 6;
    }

    private String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    private String getAppNameWithVersion() {
        if (Strings.isNullOrEmpty(mAppVersion)) return getAppName();
        return getAppName() + " " + mAppVersion;
    }

    /**
     * Null when the user did not ask to remember the password, which makes isValidPassword fail
     * and leads to the login screen.
     */
    private String getPassword() {
        return mPreferences.isRememberPwdState() ? mPreferences.getPassword() : null;
    }

    private String getUsername() {
        return mPreferences.getUsername();
    }

    /**
     * Posts rather than starts the transition, creating a handler if onDestroy cleared it; the
     * delay is passed on so goToLoginScreen can tell a fallback from a direct request.
     */
    private void scheduleLoginScreen(long delay) {
        log("goToLoginScreen " + delay + " mStartedWorkspace:" + mStartedWorkspace);

        if (null == mHandler) { mHandler = new Handler(); }
        mHandler.postDelayed(() -> goToLoginScreen(delay), delay);

        mLoginStarted = true;
    }

    /**
     * Opens the workspace on the next loop pass only while the handler exists; once onDestroy has
     * nulled it, nothing is posted and mStartedWorkspace stays false.
     */
    private void scheduleWorkspace() {
        String message;
        if (mHandler == null) {
            message = "goToWorkspace " + (mSavedInstanceState != null);
        } else {
            mHandler.post(this::openWorkspace);
            mStartedWorkspace = true;
            message = "mStartedWorkspace";
        }
        log(message);
    }

    private void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

        ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("Raw Text", sharedText);
            clipboard.setPrimaryClip(clip);
        }
        log("handleSendText " + sharedText);
        Toast.makeText(this, "Keep: " + sharedText, Toast.LENGTH_LONG).show();
    }

    private void goToLoginScreen(long delay) {
        log("goToLoginScreen postDelayed:" + delay + " mStartedWorkspace:" + mStartedWorkspace);

        // Delays above 250 ms are fallbacks (2000 from an offline onResume, 5000 after a restore);
        // if the workspace has started by the time they fire they are dropped and the flag
        // cleared. A 250 ms request always opens the login screen and finishes the splash.
        if (delay > 250 && mStartedWorkspace) {
            mLoginStarted = false;
            log("Starting workspace");
            return;
        }

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void openWorkspace() {
        // An invalid URL opens the login screen instead; the workspace is still marked finished,
        // so a later proceedWithoutUpdate also sends the user to login.
        if (V2Activity.isEditorUrl(mLoginUrl)) {
            Intent intent = new Intent(this, V2Activity.class);
            intent.putExtra("loginUrl", mLoginUrl);
            intent.putExtra("dat", getIntent().getStringExtra("dat"));
            startActivity(intent);
        } else {
            scheduleLoginScreen(250);
        }

        mFinishedWorkspace = true;
    }

    @Override
    public void onSuccess(AppUpdateInfo updateInfo) {
        handleUpdateInfo(updateInfo);
    }

    /**
     * A failure to read update info is treated as no update, so startup continues.
     */
    private void onUpdateInfoFailure(Exception e) {
        log("onFailure");
        proceedWithoutUpdate();
    }

    private void exitOnOk(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Tries the store app URI first and falls back to the web listing when no activity handles the
     * market scheme.
     */
    private void openWebViewStore(DialogInterface dialog, int which) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.webview")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")));
        }
    }

    private void exitOnCancel(DialogInterface dialog, int which) {
        finish();
    }

    // Debug logging is disabled.
    private void log(String message) {
    }

    /**
     * Silent login needs a connection, a stored username and a remembered password of at least six
     * characters. Otherwise the error text goes to analytics and the login screen opens after 250
     * ms, which goToLoginScreen never suppresses.
     */
    private void attemptLogin() {
        int errId;

        if (isNetworkConnected()) {
            String un = getUsername();
            String pwd = getPassword();

            log("login u:" + un + " p:" + pwd);
            if (!Strings.isNullOrEmpty(un) && isValidPassword(pwd)) {
                loginWithCredentials(un, pwd);
                return;
            } else {
                errId = R.string.invalid_user_pwd;
            }
        } else {
            errId = R.string.error_no_network;
        }

        String message = getString(errId);
        log(message);
        scheduleLoginScreen(250);
        AppAnalytics.logEvent("Splash", message, getAppNameWithVersion(), 0);
    }

    private void proceedWithoutUpdate() {
        log("noUpdate");
        // Cookie syncing is paused here and restarted only when a login succeeds.
        CookieSyncManager.getInstance().stopSync();

        // A fresh start waits 1.5 s and then tries the silent login; a recreated activity relies
        // on the restored flags instead.
        if (mSavedInstanceState == null) {
            if (null == mHandler) {
                mHandler = new Handler();
            }

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    boolean connected;

                    try {
                        // Runs from a delayed runnable, so the activity may already be gone; the
                        // NullPointerException is taken as that case and the splash finishes.
                        connected = isNetworkConnected();
                    } catch (NullPointerException e) {
                        // app closed
                        log("App closed");
                        finish();
                        return;
                    }

                    if (!connected && mLoginStarted) {
                        // When offline and the login screen is already scheduled (as onResume
                        // does offline), nothing is done here; otherwise attemptLogin opens it.
                        return;
                    }

                    attemptLogin();
                }

            }, 1500);
        }

        else if (mFinishedWorkspace) {
            // After a restore, if the workspace was already opened or its URL rejected, login
            // follows quickly; if neither workspace nor login was started, a 5 s fallback is
            // posted, which goToLoginScreen drops if the workspace starts first.
            scheduleLoginScreen(250);
        } else if (!mStartedWorkspace && !mLoginStarted) {
            scheduleLoginScreen(5000);
        }
    }

    private void showWebViewDialog() {
        // The dialog depends on the app_name resource: one specific value gets only an OK button
        // that closes the splash, every other value gets install and cancel buttons.
        boolean isAmazon = "Amazon".equals(getResources().getString(R.string.app_name));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.webview_title));
        // Not cancelable, so the user must pick a button; OK and cancel finish the activity, while
        // install leaves it open behind the store.
        builder.setCancelable(false);

        if (isAmazon) {
            builder.setMessage(getString(R.string.amazon_webview_messge));
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> exitOnOk(dialog, which));
        } else {
            builder.setMessage(getString(R.string.webview_message));
            builder.setPositiveButton(R.string.webview_install, (dialog, which) -> openWebViewStore(dialog, which));
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> exitOnCancel(dialog, which));
        }

        builder.show();
    }

    /**
     * Runs the link request asynchronously; every callback except onSuccess sends the user to the
     * login screen after 250 ms, with an analytics event naming the outcome.
     */
    private void loginWithCredentials(String un, String pwd) {
        new OAuthLinkTask(this, new OAuthLinkTask.LinkCallback() {
            @Override
            public void onMaintenance() {
                AppAnalytics.logEvent("Splash", "onServerMaintenance", getAppNameWithVersion(), 0);
                scheduleLoginScreen(250);
            }

            @Override
            public void onSystemError(String statusCode) {
                AppAnalytics.logEvent("Splash", "onSystemError", getAppNameWithVersion() + " " + statusCode, 0);
                scheduleLoginScreen(250);
            }

            @Override
            public void onSuccess(String url) {
                // Restarts the cookie sync paused in proceedWithoutUpdate and stores the URL that
                // openWorkspace validates.
                CookieSyncManager.getInstance().startSync();
                mLoginUrl = url;
                scheduleWorkspace();
                AppAnalytics.logEvent("Splash", "onValidCredential", getAppNameWithVersion(), 0);
                AppAnalytics.logLogin(getAppName(), -1);
                mPreferences.incrementLoginCount();
                // Exact comparison, so the second-login event fires only when the stored count
                // reaches 2.
                if (mPreferences.getLoginCount() == 2) {
                    AppAnalytics.logSecondLogin("splash");
                }
            }

            @Override
            public void onInvalid() {
                AppAnalytics.logEvent("Splash", "onInvalidCredential", getAppNameWithVersion(), 0);
                scheduleLoginScreen(250);
            }
        }).execute(new OAuthLinkTask.LinkRequestParams(un, pwd));
    }


    /**
     * Checks run in order: an update already in progress is resumed; a downloaded update is not
     * installed here and startup continues; an available update starts an immediate flow only for
     * odd version codes, e.g. 41 but not 42, and only if immediate updates are allowed; anything
     * else continues startup. When a flow starts, startup does not continue here.
     */
    public void handleUpdateInfo(AppUpdateInfo appUpdateInfo) {
        boolean updateFlowStarted = false;
        String message = null;

        // An update already in progress is resumed as an immediate flow, with request code 4322.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            message = "DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS";
            try {
                updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 4322);
                updateFlowStarted = true;
            } catch (IntentSender.SendIntentException ignored) {
                proceedWithoutUpdate();
            }
        } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            proceedWithoutUpdate();
            AppAnalytics.logEvent("Splash", "AppUpdateInfo", "DOWNLOADED", 1);
        } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.availableVersionCode() % 2 == 1 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                log("IMMEDIATE version:" + appUpdateInfo.availableVersionCode() + " install:" + appUpdateInfo.installStatus() + " availability:" + appUpdateInfo.updateAvailability());
                updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 4322);
                updateFlowStarted = true;
                message = "IMMEDIATE";
            } catch (IntentSender.SendIntentException ignored) {
                proceedWithoutUpdate();
            }
        } else {
            proceedWithoutUpdate();
            message = "version:" + appUpdateInfo.availableVersionCode() + " install:" + appUpdateInfo.installStatus() + " immediate:" + appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) + " availability:" +
                    appUpdateInfo.updateAvailability();
            log(message);
            AppAnalytics.logEvent("Splash", "AppUpdateInfo", message, 0);
        }

        // Only a started flow logs here; failed launches already continued startup and record
        // nothing.
        if (updateFlowStarted) {
            AppAnalytics.logEvent("Splash", "AppUpdateInfo", message, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A declined or failed update is only logged; the onResume that follows the return queries
        // update info again and decides anew.
        if (requestCode == 4322) {
            if (resultCode != RESULT_OK) {
                log("Update flow failed! Result code: " + resultCode);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        String message = " " + newConfig.orientation + ", " + mOrientation;
        log("onConfigurationChanged" + message);
        final int newOrientation = newConfig.orientation;
        if (newOrientation != mOrientation) mOrientation = newOrientation;
        AppAnalytics.logEvent("Splash", "onConfigurationChanged", message, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // When application setup failed, only the WebView dialog is shown; handler, preferences
        // and version stay unset, and onResume returns early on the same flag.
        if (!SDApplication.webViewAvailable) {
            setContentView(R.layout.activity_splash);
            showWebViewDialog();
            return;
        }

        // Applied before setContentView so the layout is inflated after the locale change.
        applyLocale(LocaleService.getInstance().getLocale());
        setContentView(R.layout.activity_splash);
        bindRootView(R.id.splash_screen);

        mHandler = new Handler();

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent);
            }
        }
        log("link_dat | " + intent.getStringExtra("dat"));
        mPreferences = AppPreferences.getInstance();
        DeviceInfo deviceInfo = new DeviceInfo(this);
        mAppVersion = deviceInfo.getVersionName();
        log("onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With the handler cleared, scheduleWorkspace skips a callback arriving after destruction,
        // while scheduleLoginScreen creates a new handler.
        mSavedInstanceState = null;
        mHandler = null;
        log("onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        log("onPause");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        // Restores the three flags saved in onSaveInstanceState under the same keys; the restored
        // branch of proceedWithoutUpdate depends on them.
        mLoginStarted = savedInstanceState.getBoolean("login");
        mStartedWorkspace = savedInstanceState.getBoolean("startedWorkspace");
        mFinishedWorkspace = savedInstanceState.getBoolean("finishedWorkspace");
        log("onRestoreInstanceState login:" + mLoginStarted + " start_ws:" + mStartedWorkspace + " fin_ws:" + mFinishedWorkspace);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!SDApplication.webViewAvailable) {
            return;
        }

        // Offline, the update check is skipped and the login screen is posted after 2 s; that
        // fallback is dropped if the workspace starts first.
        boolean connected = isNetworkConnected();
        if (!connected) {
            scheduleLoginScreen(2000);
            return;
        }

        boolean previous = (mSavedInstanceState != null);
        log("onResume previous:" + previous + " login:" + mLoginStarted + " ws:" + mStartedWorkspace + " " + mFinishedWorkspace);

        // A new manager on each resume; handleUpdateInfo uses this field to start update flows.
        updateManager = AppUpdateManagerFactory.create(this);

        // Handles failures and successes of the update info request.
        updateManager.getAppUpdateInfo().addOnFailureListener(this::onUpdateInfoFailure);
        updateManager.getAppUpdateInfo().addOnSuccessListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping outState marks the activity as recreated, so a later proceedWithoutUpdate takes
        // the restored branch.
        mSavedInstanceState = outState;
        outState.putBoolean("login", mLoginStarted);
        outState.putBoolean("startedWorkspace", mStartedWorkspace);
        outState.putBoolean("finishedWorkspace", mFinishedWorkspace);
        log("onSaveInstanceState login:" + mLoginStarted + " ws:" + mStartedWorkspace + " " + mFinishedWorkspace);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports both heap limits to analytics on every start.
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Total heap size for your app in megabytes
            int memoryClass = activityManager.getMemoryClass();
            int largeMemoryClass = activityManager.getLargeMemoryClass();
            AppAnalytics.logEvent("Splash", "Heap: " + memoryClass, Integer.toString(largeMemoryClass), 0);
        }
    }
}
