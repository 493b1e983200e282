package app.listener;

import java.util.Locale;

/**
 * Told by LocaleService when the app locale changes; BaseActivity implements it.
 */
public interface LocaleListener {
    /**
     * Called with the new locale; BaseActivity applies it and recreates the screen.
     */
    void onLocaleChanged(Locale locale);
}
