/*
 * Replaces the typeface of text views in a view tree with one of two fonts loaded from app assets,
 * keeping bold text bold. init loads both fonts into a static map and must run before getInstance,
 * which throws otherwise. applyTypeface walks ViewGroups recursively and picks the bold or regular
 * font for each leaf from that view's current typeface style. Exceptions are logged through
 * AppAnalytics instead of propagating.
 */
package app.core;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.support.AppAnalytics;

import java.util.HashMap;

public class FontManager {
    private static final String TYPEFACE_NUNITO_SANS_REGULAR = "fonts/NunitoSans_10pt-Regular.ttf";
    private static final String TYPEFACE_NUNITO_SANS_BOLD = "fonts/NunitoSans_10pt-Bold.ttf";

    /**
     * Null until init runs. getInstance guards on this check alone, and both private lookup
     * methods read the map directly.
     */
    private static HashMap<FontStyle, Typeface> typefaces;
    private FontManager(){
    }

    public static FontManager getInstance() {
        if (typefaces == null) {
            throw new AssertionError("Singleton must be initialized before being used.");
        }
        return FontManagerHolder.instance;
    }

    /**
     * Calling init again rebuilds the map from the given assets and replaces both fonts.
     */
    public static void init(AssetManager assets) {
        typefaces = new HashMap<>(2);
        typefaces.put(FontStyle.REGULAR, Typeface.createFromAsset(assets, TYPEFACE_NUNITO_SANS_REGULAR));
        typefaces.put(FontStyle.BOLD, Typeface.createFromAsset(assets, TYPEFACE_NUNITO_SANS_BOLD));
    }

    /**
     * Each recursive call has its own try/catch, so a failure on one child is logged and its
     * siblings are still processed. Non-group views that are not a TextView, EditText or Button
     * are left unchanged.
     */
    public void applyTypeface(View view) {
        try {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                    View child = viewGroup.getChildAt(i);
                    applyTypeface(child);
                }
            } else {
                TextView typefaceView = null;
                Typeface typeface = null;
                if (view instanceof TextView || view instanceof EditText) {
                    typefaceView = (TextView) view;
                    typeface = getTextViewTypeface(typefaceView);
                } else if (view instanceof Button) {
                    typefaceView = (Button) view;
                    typeface = getButtonTypeface((Button) typefaceView);
                }
                if (typefaceView != null) {
                    typefaceView.setTypeface(typeface);
                }
            }
        }catch (Exception ex){
            AppAnalytics.logException(Thread.currentThread().getName(), ex, false);
        }
    }

    /**
     * Only an exact BOLD style maps to the bold font; ITALIC or BOLD_ITALIC gets the regular one.
     */
    private Typeface getButtonTypeface(Button button) {
        return typefaces.get(button.getTypeface().getStyle() == Typeface.BOLD ?
                FontStyle.BOLD : FontStyle.REGULAR);
    }

    /**
     * A view with no typeface gets the regular font. Otherwise style decides: Typeface.BOLD (1)
     * picks bold, while BOLD_ITALIC (3) picks regular.
     */
    private Typeface getTextViewTypeface(TextView textView) {
        if(textView.getTypeface()==null){
            return typefaces.get(FontStyle.REGULAR);
        }
        return typefaces.get(textView.getTypeface().getStyle() == Typeface.BOLD ?
                FontStyle.BOLD : FontStyle.REGULAR);
    }

    /**
     * Created lazily and independently of init, but getInstance refuses to return it until the
     * typeface map exists.
     */
    private abstract static class FontManagerHolder {
        public static FontManager instance = new FontManager();
    }

    private enum FontStyle {
        REGULAR,
        BOLD
    }
}
