/*
 * Checks that LanguageService.serverLanguage turns the language code stored in AppPreferences into
 * the code the server expects. When no language is stored, it falls back to the device locale.
 */
package com.zenvavio.android.service;

import static org.junit.Assert.assertEquals;

import app.core.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** LanguageService.serverLanguage: Android codes to the server's, Chinese with its region. */
@RunWith(RobolectricTestRunner.class)
public class LanguageServiceTest {

    @Test
    public void androidCodesBecomeServerCodes() {
        LanguageService service = new LanguageService(RuntimeEnvironment.getApplication());
        // in and iw are the legacy codes Java locales still use for Indonesian and Hebrew; the
        // server gets the current ones.
        AppPreferences.getInstance().setLanguage("in");
        assertEquals("id", service.serverLanguage());
        AppPreferences.getInstance().setLanguage("iw");
        assertEquals("he", service.serverLanguage());
        AppPreferences.getInstance().setLanguage("fil");
        assertEquals("tl", service.serverLanguage());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void withoutPreferenceTheDeviceChineseKeepsItsRegion() {
        // An empty preference counts as unset, so the zh-rCN locale from the qualifier is used,
        // region kept and lowercased.
        AppPreferences.getInstance().setLanguage("");
        assertEquals("zh-cn", new LanguageService(RuntimeEnvironment.getApplication()).serverLanguage());
    }
}
