package com.zenvavio.android.app;

import static org.junit.Assert.assertEquals;

import app.core.LocaleService;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A language picked in the app (the login header's spinner calls LocaleService) reaches the open screen. */
@RunWith(RobolectricTestRunner.class)
public class LocaleChangeTest {

    @Test
    public void openScreenFollowsTheNewLanguage() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        LocaleService.getInstance().setLocale("fr");
        // The screen's onLanguageChanged applied it (LocaleService itself leaves the default alone).
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", splash.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        splash.destroy();
    }
}
