/*
 * Tracks the app's current locale, switches it on request and tells registered listeners after
 * each change. init reads two index-aligned string arrays, app locale codes and server locale
 * codes, and seeds the current locale from the context configuration; getInstance throws until
 * init has run. setLocale validates a code, updates the application resources and sets a "lang"
 * cookie on the server host with the matching server code. It then saves the code in
 * AppPreferences and notifies listeners.
 */
package app.core;

import com.zenvavio.android.R;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import app.listener.LocaleListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocaleService {
    /**
     * Listeners are called in the order they were added. Duplicates are not filtered, so a
     * listener added twice is called twice.
     */
    private final List<LocaleListener> listeners = new ArrayList<>();
    private Context context;
    /**
     * Matched to serverCodes by position: the server code for localeCodes[i] is serverCodes[i].
     */
    private List<String> localeCodes;
    private List<String> serverCodes;
    private Locale currentLocale;
    private LocaleService() {
    }

    private void notifyListeners() {
        for (LocaleListener listener : listeners) {
            listener.onLocaleChanged(getLocale());
        }
    }

    /**
     * Checks context because init is the only place that sets it.
     */
    public static LocaleService getInstance() {
        LocaleService instance = LocaleServiceHolder.instance;
        if (instance.context == null) {
            throw new AssertionError("Singleton must be initialized mContext before being used.");
        }
        return instance;
    }

    public static void init(Context context) {
        LocaleServiceHolder.instance.context = context;
        LocaleServiceHolder.instance.localeCodes = Arrays.asList(context.getResources().getStringArray(R.array.locale_codes));
        LocaleServiceHolder.instance.serverCodes = Arrays.asList(context.getResources().getStringArray(R.array.server_locale_codes));
        final Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // Keeps only language and country from the configuration, dropping any variant.
        LocaleServiceHolder.instance.currentLocale = new Locale(configuration.locale.getLanguage(), configuration.locale.getCountry());
    }

    public void addListener(LocaleListener listener) {
        listeners.add(listener);
    }

    /**
     * An unknown code falls back to "en". The method returns early when the language already
     * matches, or when both are Chinese with the same region. Example: with current zh_TW and code
     * "zh-tw", Locale("zh","tw") normalises its country to "TW", so nothing changes.
     */
    public void setLocale(String code) {
        if (!localeCodes.contains(code)) {
            code = "en";
        }
        if (currentLocale.getLanguage().equals(code)) {
            return;
        }
        if (currentLocale.getLanguage().equals(new Locale("zh").getLanguage()) && code.contains("-") && currentLocale.getCountry().equals(new Locale("zh", code.split("-")[1]).getCountry())) {
            return;
        }
        final Configuration config = new Configuration(context.getResources().getConfiguration());
        // A Chinese code with a region suffix becomes language plus upper-cased country, e.g.
        // "zh-cn" gives zh_CN; any other code gives a language-only locale.
        if (code.startsWith("zh") && code.length() > 2) {
            String[] shortCodes = code.split("-");
            config.locale = new Locale(shortCodes[0], shortCodes[1].toUpperCase());
        } else {
            config.locale = new Locale(code);
        }
        context.getApplicationContext().getResources().updateConfiguration(config, context.getApplicationContext().getResources().getDisplayMetrics());
        currentLocale = config.locale;
        // The cookie value is the serverCodes entry at the index where code sits in localeCodes.
        int index = localeCodes.indexOf(code);
        String host = Uri.parse(context.getResources().getString(R.string.server_url)).getHost();
        CookieManager.getInstance().setCookie(host, "lang=" + serverCodes.get(index));
        AppPreferences.getInstance().setLanguage(code);
        notifyListeners();
    }

    public Locale getLocale() {
        return currentLocale;
    }

    /**
     * For Chinese the country is appended before lookup, e.g. zh_TW becomes "zh-TW". A code absent
     * from localeCodes is returned unchanged; otherwise the server code at the same index is
     * returned.
     */
    public String getServerLocaleShortCode() {
        String code = currentLocale.getLanguage();
        if(code.startsWith("zh")){
            code += "-"+ currentLocale.getCountry();
        }
        int index = localeCodes.indexOf(code);
        Log.d("I18nService", "getCurrentServerLocaleShortCode language " + code + " / " + index);
        if (index < 0) {
            return code;
        }
        return serverCodes.get(index);
    }

    public void removeListener(LocaleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reapplies the current language and country to the context's resources without notifying
     * listeners, saving the code or setting the cookie.
     */
    public void refreshLocale() {
        final Configuration config = new Configuration(context.getResources().getConfiguration());
        config.locale = new Locale(currentLocale.getLanguage(), currentLocale.getCountry());
        context.getResources().updateConfiguration(config, null);
    }

    /**
     * Holds the single instance, created on first access through init or getInstance.
     */
    private abstract static class LocaleServiceHolder {
        public static LocaleService instance = new LocaleService();
    }
}
