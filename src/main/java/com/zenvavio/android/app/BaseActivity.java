package com.zenvavio.android.app;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.FontManager;
import app.core.LocaleService;
import app.listener.LocaleListener;

import java.util.Locale;

/**
 * Common base of the app's screens: network state, the app locale and the shared fonts. Each
 * activity registers with LocaleService while it exists, so a language picked anywhere in the app
 * reaches it through onLanguageChanged.
 */
public class BaseActivity extends AppCompatActivity implements LocaleListener {

    /**
     * Set in onResume and cleared in onPause.
     */
    private boolean inForeground = false;

    public ConnectivityManager getConnectivity() {
        return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isNetworkConnected() {
        // getActiveNetworkInfo returns null when there is no active network, which counts as not
        // connected.
        NetworkInfo info = getConnectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean hasNetwork() {
        return isNetworkConnected();
    }

    public boolean isOnline() {
        return isNetworkConnected();
    }

    /**
     * True when the active connection is mobile data; the report mails pass it to
     * DeviceInfo.describe as its mobileDataConnection flag ("3G" / "Wifi").
     */
    public boolean isMobileDataConnection() {
        NetworkInfo info = getConnectivity().getActiveNetworkInfo();
        // Only the network type is checked, not whether it is connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public void applyLocale(Locale locale) {
        // setDefault changes the default locale for the whole process, including number and date
        // formatting.
        Locale.setDefault(locale);
        // Works on a copy, so the current configuration stays unchanged until updateConfiguration.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * Switches the app to the given locale. May be called from any thread (the page's JavaScript
     * bridge): LocaleService stores it on the UI thread and calls back onLocaleChanged.
     */
    public void updateLocale(Locale locale) {
        runOnUiThread(() -> {
            String code = locale.getLanguage();
            // Only Chinese keeps its region, as in the language codes ("zh-TW").
            if ("zh".equals(code)) {
                // Example: zh_TW gives "zh-TW", while fr_FR gives just "fr".
                code += "-" + locale.getCountry();
            }
            LocaleService.getInstance().setLocale(code);
        });
    }

    @Override
    public void onLocaleChanged(Locale locale) {
        onLanguageChanged(locale);
    }

    /**
     * Called when the app language changes; the screen is shown again in the new language.
     */
    public void onLanguageChanged(Locale locale) {
        applyLocale(locale);
        // Recreating inflates the views again, so they pick up the resources of the new locale.
        restartActivity();
    }

    public void restartActivity() {
        recreate();
    }

    public void bindRootView(int rootViewId) {
        FontManager.getInstance().applyTypeface(findViewById(rootViewId));
    }

    public void initToolbar(int toolbarId) {
        Toolbar toolbar = findViewById(toolbarId);
        setSupportActionBar(toolbar);
    }

    public boolean isInForeground() {
        return inForeground;
    }

    /**
     * False once the activity is finishing or destroyed, so late callbacks leave the UI alone.
     */
    public boolean isUiAvailable() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a WebView the app's services are not set up (SDApplication).
        if (SDApplication.webViewAvailable) {
            // Every instance registers; onDestroy removes it under the same check, so each add has
            // a matching remove.
            LocaleService.getInstance().addListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so callbacks during the pause already see the activity as
        // in the background.
        inForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Same condition as in onCreate, so the listener is removed exactly when it was added.
        if (SDApplication.webViewAvailable) {
            LocaleService.getInstance().removeListener(this);
        }
        super.onDestroy();
    }
}
