/*
 * Checks the language AppPreferences holds once the application has started under each device
 * locale set through Robolectric qualifiers. A listed language is kept, Taiwanese Chinese keeps
 * its region as zh-TW, Ukrainian becomes ru, and an unlisted language becomes en. No test sets
 * anything first, so the value must come from start-up alone.
 */
package com.zenvavio.android.app;

import static org.junit.Assert.assertEquals;

import app.core.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** SDApplication's first-run language detection from the device locale. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunLanguageTest {

    @Test
    @Config(qualifiers = "uk")
    public void ukrainianFallsBackToRussian() {
        assertEquals("ru", AppPreferences.getInstance().getLanguage());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void chineseKeepsItsCountry() {
        assertEquals("zh-TW", AppPreferences.getInstance().getLanguage());
    }

    @Test
    @Config(qualifiers = "fr")
    public void listedLanguageIsKept() {
        assertEquals("fr", AppPreferences.getInstance().getLanguage());
    }

    @Test
    @Config(qualifiers = "is")
    public void unlistedLanguageBecomesEnglish() {
        assertEquals("en", AppPreferences.getInstance().getLanguage());
    }
}
