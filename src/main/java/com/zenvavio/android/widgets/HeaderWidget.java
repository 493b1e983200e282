package com.zenvavio.android.widgets;

import com.zenvavio.android.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;

import app.core.LocaleService;

import adapter.LanguageAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// A header containing the language choice components
public class HeaderWidget extends FrameLayout implements AdapterView.OnItemSelectedListener {
    /**
     * Icon per language row, matched by index to the name array; rows past its end fall back to
     * the default icon in populateItems.
     */
    private static final Integer[] icons = {
            Integer.valueOf(2131230891), Integer.valueOf(2131230891), Integer.valueOf(2131230891), Integer.valueOf(2131230891),
            Integer.valueOf(2131230891), Integer.valueOf(2131230891), Integer.valueOf(2131230891), Integer.valueOf(2131230891),
            Integer.valueOf(2131230891), Integer.valueOf(2131230887), Integer.valueOf(2131230880), Integer.valueOf(2131230891),
            Integer.valueOf(2131230891), Integer.valueOf(2131230891), Integer.valueOf(2131230882), Integer.valueOf(2131230879),
            Integer.valueOf(2131230891), Integer.valueOf(2131230891), Integer.valueOf(2131230884), Integer.valueOf(2131230891),
            Integer.valueOf(2131230883), Integer.valueOf(2131230885), Integer.valueOf(2131230886), Integer.valueOf(2131230891),
            Integer.valueOf(2131230891), Integer.valueOf(2131230884), Integer.valueOf(2131230891), Integer.valueOf(2131230891),
            Integer.valueOf(2131230891), Integer.valueOf(2131230888), Integer.valueOf(2131230884), Integer.valueOf(2131230891),
            Integer.valueOf(2131230889), Integer.valueOf(2131230891), Integer.valueOf(2131230891), Integer.valueOf(2131230881),
            Integer.valueOf(2131230891), Integer.valueOf(2131230884), Integer.valueOf(2131230884), Integer.valueOf(2131230890),
            Integer.valueOf(2131230891), Integer.valueOf(2131230891), Integer.valueOf(2131230884), Integer.valueOf(2131230891)};
    private boolean enabledState;
    private Spinner languageSpinner;
    private String[] languages;
    private final List items = new ArrayList();
    // The first selection callback comes from selecting the current language, not from the user
    private boolean skipInitialSelection = true;
    private ImageView dropdownButton = null;

    public HeaderWidget(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.enabledState = true;
        // Without an inflater the widget stays empty, and later calls such as setEnabled would
        // fail on null views.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
        if (layoutInflater == null) {
            return;
        }
        layoutInflater.inflate(2131558440, this);
        this.languageSpinner = (Spinner) findViewById(R.id.LanguageSpinner);
        this.dropdownButton = (ImageView) findViewById(R.id.dropdown_arrow_button);
        // Both controls start invisible (value 4); callers reveal them through
        // setLanguageVisibility.
        this.languageSpinner.setVisibility(4);
        this.dropdownButton.setVisibility(4);
        // The editor preview stops here, before resources and the locale service are touched.
        if (isInEditMode()) {
            return;
        }
        this.languages = getResources().getStringArray(2130903045);
        populateItems();
        this.languageSpinner.setAdapter(new LanguageAdapter(context, this.items, 2131558443, new String[]{"Name", "Icon"}, new int[]{R.id.languageName, R.id.languageIcon}, isSmallScreen()));
        // The selection must be set before the listener is attached; otherwise the startup
        // callback would be taken as a user change.
        selectCurrentLanguage();
        // The next onItemSelected call is the startup one and is consumed by skipInitialSelection.
        this.languageSpinner.setOnItemSelectedListener(this);
        ImageView imageView = this.dropdownButton;
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While the widget is disabled, taps on the arrow do not open the spinner.
                    if (!HeaderWidget.this.enabledState) {
                        return;
                    }
                    HeaderWidget.this.languageSpinner.performClick();
                }
            });
        }
    }

    private boolean isSmallScreen() {
        // Masks the screen size bits; values below 4 (small, normal, large) count as small and
        // exclude xlarge.
        return (getResources().getConfiguration().screenLayout & 15) < 4;
    }

    private int indexOfLanguage(String language) {
        int index = 0;
        while (true) {
            String[] languages = this.languages;
            if (index >= languages.length) {
                // An unknown language falls back to the first entry rather than returning -1.
                return 0;
            }
            if (languages[index].equals(language)) {
                return index;
            }
            index++;
        }
    }

    private void selectCurrentLanguage() {
        this.languageSpinner.setSelection(indexOfLanguage(getResources().getConfiguration().locale.getLanguage()));
    }

    private void populateItems() {
        // The display name array must be index-aligned with languages, because onItemSelected maps
        // a position back through languages.
        String[] stringArray = getResources().getStringArray(2130903047);
        for (int i = 0; i < stringArray.length; i++) {
            HashMap hashMap = new HashMap();
            hashMap.put("Name", stringArray[i]);
            Integer[] iconArray = icons;
            hashMap.put("Icon", i < iconArray.length ? iconArray[i] : Integer.valueOf(2131230891));
            this.items.add(hashMap);
        }
    }

    @Override
    public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        // Swallows exactly one callback, the one caused by selectCurrentLanguage.
        if (this.skipInitialSelection) {
            this.skipInitialSelection = false;
        } else {
            LocaleService.getInstance().setLocale(this.languages[position]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.languageSpinner.setClickable(enabled);
        this.dropdownButton.setClickable(enabled);
        this.enabledState = enabled;
        // Disabled controls are drawn at half opacity.
        float alpha = enabled ? 1.0f : 0.5f;
        this.languageSpinner.setAlpha(alpha);
        this.dropdownButton.setAlpha(alpha);
    }

    public void setLanguageVisibility(int visibility) {
        this.languageSpinner.setVisibility(visibility);
        this.dropdownButton.setVisibility(visibility);
    }
}
