/*
 * Forces the app's font scale to 1.0 while recording the user's real setting, then initialises
 * cookies, fonts, locale, preferences, app setup and screen info in order. Any throwable during
 * that initialisation, such as the WebView cookie manager being unavailable, sets the static
 * webViewAvailable flag to false, which SplashActivity checks before starting. When no language is
 * stored, one is derived from the device locale and saved, and the stored language is applied on
 * every start.
 */
package com.zenvavio.android.app;

import base.AppSetup;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import app.core.AppPreferences;
import app.core.FontManager;
import app.core.LocaleService;

import com.google.common.base.Strings;
import com.zenvavio.android.R;

import app.support.AppAnalytics;
import app.support.ScreenInfo;

import java.util.Locale;

public class SDApplication extends Application {

    private static final String TAG = SDApplication.class.getSimpleName();
    public static volatile boolean webViewAvailable = true;
    /**
     * Captured in attachBaseContext, which runs before onCreate, so the value sent to analytics is
     * the user's own setting, not the forced 1.0.
     */
    private static float originalFontScale = 1;

    // Debug logging is disabled.
    private void logDebug(String message) {
    }

    private void applyLanguagePreference(AppPreferences pref) {
        LocaleService ls = LocaleService.getInstance();
        String langLocale = ls.getLocale().getLanguage();
        String langPref = pref.getLanguage();

        // The derived language is saved, so later starts reuse it even if the device locale
        // changes.
        if (Strings.isNullOrEmpty(langPref)) {
            // We use ISO639 language or ISO639-ISO3166 country code format for the locale.
            if (langLocale.equals(new Locale("be").getLanguage()) ||
                    langLocale.equals(new Locale("ka").getLanguage()) ||
                    langLocale.equals(new Locale("hy").getLanguage()) ||
                    langLocale.equals(new Locale("kk").getLanguage()) ||
                    langLocale.equals(new Locale("uz").getLanguage()) ||
                    langLocale.equals(new Locale("uk").getLanguage())) {
                langPref = "ru";
            } else if (langLocale.equals(new Locale("zh").getLanguage())) {
                // Chinese keeps the region, e.g. locale zh_TW gives "zh-TW".
                langPref = langLocale + "-" + ls.getLocale().getCountry();
            } else {
                String[] languages = this.getResources().getStringArray(R.array.language_codes);
                // Defaults to "en" unless the device language matches a code in the language_codes
                // array, which is then stored as written there.
                langPref = "en";
                for (String l : languages) {
                    if (langLocale.equals(new Locale(l).getLanguage())) {
                        langPref = l;
                        break;
                    }
                }
            }
            pref.setLanguage(langPref);
        }

        logDebug("setLanguage langPref:" + langPref + " / langLocale:" + langLocale);
        ls.setLocale(langPref);
    }

    @Override
    protected void attachBaseContext(Context base) {
        originalFontScale = base.getResources().getConfiguration().fontScale;
        Configuration override = new Configuration(base.getResources().getConfiguration());
        override.fontScale = 1.0f;
        Context context = base.createConfigurationContext(override);
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppAnalytics.init(this);
        AppAnalytics.logFontScale(originalFontScale);

        try {
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().setAcceptCookie(true);

            FontManager.init(getAssets());
            LocaleService.init(getApplicationContext());
            // Preferences and the locale service must be initialised before
            // applyLanguagePreference, which reads both singletons.
            AppPreferences.init(getApplicationContext());
            applyLanguagePreference(AppPreferences.getInstance());
            AppSetup.init();
            ScreenInfo.init(this.getResources());
        } catch (Throwable tr) {
            webViewAvailable = false;
            Log.e(TAG, "WebView unavailable, app cannot start", tr);
        }
    }
}
