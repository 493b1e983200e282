/*
 * Shows a language picker: a spinner whose rows pair a language name with a flag icon, plus an
 * arrow button that opens the spinner. The constructor inflates the layout, builds rows from the
 * language_names array and loads codes from locale_codes. The two arrays must line up index for
 * index, because a spinner position is used to look up the code. The device's current language is
 * preselected before the widget attaches itself as listener, and each later user choice becomes a
 * LocaleService.setLocale call. setEnabled and setLanguageVisibility always change both controls
 * together.
 */
package com.zenvavio.android.widgets;

import com.zenvavio.android.R;
import android.content.Context;
import android.content.res.Configuration;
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
import java.util.Map;

// A header containing the language choice components
public class HeaderWidget extends FrameLayout implements AdapterView.OnItemSelectedListener {
    /**
     * Flag drawables indexed by row position in language_names. populateItems falls back to
     * flag_default for any position past these 44 entries.
     */
    private static final Integer[] icons = {
            R.drawable.flag_default, R.drawable.flag_default, R.drawable.flag_default, R.drawable.flag_default,
            R.drawable.flag_default, R.drawable.flag_default, R.drawable.flag_default, R.drawable.flag_default,
            R.drawable.flag_default, R.drawable.flag_el, R.drawable.flag_es, R.drawable.flag_default,
            R.drawable.flag_default, R.drawable.flag_default, R.drawable.flag_fil, R.drawable.flag_fr,
            R.drawable.flag_default, R.drawable.flag_default, R.drawable.flag_shared, R.drawable.flag_default,
            R.drawable.flag_it, R.drawable.flag_iw, R.drawable.flag_ja, R.drawable.flag_default,
            R.drawable.flag_default, R.drawable.flag_shared, R.drawable.flag_default, R.drawable.flag_default,
            R.drawable.flag_default, R.drawable.flag_pl, R.drawable.flag_shared, R.drawable.flag_default,
            R.drawable.flag_ru, R.drawable.flag_default, R.drawable.flag_default, R.drawable.flag_sq,
            R.drawable.flag_default, R.drawable.flag_shared, R.drawable.flag_shared, R.drawable.flag_th,
            R.drawable.flag_default, R.drawable.flag_default, R.drawable.flag_shared, R.drawable.flag_default};
    /**
     * Holds the last value passed to setEnabled; the arrow button's click handler checks it before
     * opening the spinner.
     */
    private boolean enabledState;
    private Spinner languageSpinner;
    private String[] languages;
    private final List<Map<String, Object>> items = new ArrayList<>();
    // The first selection callback comes from selecting the current language, not from the user
    private boolean skipInitialSelection = true;
    private ImageView dropdownButton = null;

    public HeaderWidget(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.enabledState = true;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater service the constructor stops here, so the spinner and arrow fields
        // stay null and nothing is wired up.
        if (layoutInflater == null) {
            return;
        }
        layoutInflater.inflate(R.layout.header_widget, this);
        this.languageSpinner = findViewById(R.id.LanguageSpinner);
        this.dropdownButton = findViewById(R.id.dropdown_arrow_button);
        // Both controls start invisible; callers reveal them through
        // setLanguageVisibility.
        this.languageSpinner.setVisibility(View.INVISIBLE);
        this.dropdownButton.setVisibility(View.INVISIBLE);
        // In the layout editor the resource arrays, adapter and listeners are skipped, and both
        // controls stay invisible.
        if (isInEditMode()) {
            return;
        }
        this.languages = getResources().getStringArray(R.array.locale_codes);
        populateItems();
        // Row maps are bound by key: "Name" fills languageName and "Icon" fills languageIcon. The
        // result of isSmallScreen is also passed to the adapter.
        this.languageSpinner.setAdapter(new LanguageAdapter(context, this.items, R.layout.language_row, new String[]{"Name", "Icon"}, new int[]{R.id.languageName, R.id.languageIcon}, isSmallScreen()));
        // The listener is attached only after this selection. skipInitialSelection then absorbs
        // the callback that this selection produces, so startup does not call setLocale.
        selectCurrentLanguage();
        this.languageSpinner.setOnItemSelectedListener(this);
        if (this.dropdownButton != null) {
            this.dropdownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While disabled the arrow does nothing; otherwise performClick opens the
                    // spinner's dropdown as if the spinner itself were tapped.
                    if (!HeaderWidget.this.enabledState) {
                        return;
                    }
                    HeaderWidget.this.languageSpinner.performClick();
                }
            });
        }
    }

    private boolean isSmallScreen() {
        // Masks the screen size bits; sizes below xlarge (small, normal, large) count as small.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Linear scan over the locale codes. An unknown code returns 0, the same result as a match on
     * the first entry. Example: with codes {"en","fr"}, "fr" gives 1 and "de" gives 0.
     */
    private int indexOfLanguage(String language) {
        int index = 0;
        while (true) {
            if (index >= this.languages.length) {
                return 0;
            }
            if (this.languages[index].equals(language)) {
                return index;
            }
            index++;
        }
    }

    private void selectCurrentLanguage() {
        // Uses only the language part of the configuration locale, for example "fr" from a
        // French-Canadian locale.
        this.languageSpinner.setSelection(indexOfLanguage(getResources().getConfiguration().locale.getLanguage()));
    }

    private void populateItems() {
        String[] languageNames = getResources().getStringArray(R.array.language_names);
        // One row per language name. For example, with 50 names, positions 44 to 49 get
        // flag_default because icons has only 44 entries.
        for (int i = 0; i < languageNames.length; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("Name", languageNames[i]);
            row.put("Icon", i < icons.length ? icons[i] : Integer.valueOf(R.drawable.flag_default));
            this.items.add(row);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Only the first callback clears the flag and is otherwise ignored. Every later selection
        // passes languages[position], the code at the same index as the chosen row, to
        // LocaleService.
        if (this.skipInitialSelection) {
            this.skipInitialSelection = false;
        } else {
            LocaleService.getInstance().setLocale(this.languages[position]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Clickability and alpha change on both controls, and an alpha of 0.5 dims them while
        // disabled. super.setEnabled is not called, so the frame's own enabled flag is left
        // unchanged.
        this.languageSpinner.setClickable(enabled);
        this.dropdownButton.setClickable(enabled);
        this.enabledState = enabled;
        float alpha = enabled ? 1.0f : 0.5f;
        this.languageSpinner.setAlpha(alpha);
        this.dropdownButton.setAlpha(alpha);
    }

    public void setLanguageVisibility(int visibility) {
        // Applies one visibility value, such as View.VISIBLE, to both controls; the constructor
        // leaves them invisible.
        this.languageSpinner.setVisibility(visibility);
        this.dropdownButton.setVisibility(visibility);
    }
}
