/*
 * Replaces the typefaces of text views in a view tree with two fonts loaded from the app's assets,
 * picking the bold or regular one from each view's current style. initialize loads both fonts into
 * a shared static map and must be called before getInstance, which throws AssertionError
 * otherwise. applyFont then walks the tree recursively.
 */
package com.zenvavio.android.service;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.support.AppAnalytics;

import java.util.HashMap;

public class FontService {

    private static HashMap<TypefaceType, Typeface> typefaces;

    private enum TypefaceType {
        REGULAR,
        BOLD
    }

    /**
     * The holder class creates the single instance lazily on its first access, with class
     * initialization making that creation thread-safe.
     */
    private static class InstanceHolder {
        public static FontService instance = new FontService();
    }

    private FontService() {

    }

    private Typeface getButtonTypeface(Button button) {

        TypefaceType typefaceType;

        if (button.getTypeface().getStyle() == Typeface.BOLD) {
            typefaceType = TypefaceType.BOLD;
        }
        else {
            typefaceType = TypefaceType.REGULAR;
        }

        return typefaces.get(typefaceType);
    }

    private Typeface getTextViewTypeface(TextView view) {

        TypefaceType typefaceType;

        // A view with no typeface set gets the regular font.
        if (view.getTypeface() == null) {
            return typefaces.get(TypefaceType.REGULAR);
        }
        // Only an exact BOLD style maps to the bold font; BOLD_ITALIC has the value 3, not BOLD's
        // 1, so it gets the regular font.
        if (view.getTypeface().getStyle() == Typeface.BOLD) {
            typefaceType = TypefaceType.BOLD;
        }
        else {
            typefaceType = TypefaceType.REGULAR;
        }

        return typefaces.get(typefaceType);
    }

    public static FontService getInstance() {

        if (typefaces == null) {
            throw new AssertionError("Singleton must be initialized before being used.");
        }

        return InstanceHolder.instance;
    }

    public static void initialize(AssetManager assetManager) {

        // Each call builds a new map, so calling initialize again replaces the fonts used from
        // then on.
        typefaces = new HashMap<TypefaceType, Typeface>(2);
        typefaces.put(TypefaceType.REGULAR, Typeface.createFromAsset(assetManager, "fonts/Trebuchet MS.ttf"));
        typefaces.put(TypefaceType.BOLD, Typeface.createFromAsset(assetManager, "fonts/Trebuchet MS Bold.ttf"));

    }

    public void applyFont(View root) {
        try {
            if (root instanceof ViewGroup) {
                ViewGroup rootGroup = (ViewGroup) root;
                for (int i = 0; i < rootGroup.getChildCount(); i++) {
                    applyFont(rootGroup.getChildAt(i));
                }
            }
            else if (root instanceof TextView || root instanceof EditText) {
                ((TextView) root).setTypeface(getTextViewTypeface((TextView) root));
            } else if (root instanceof Button) {
                ((Button) root).setTypeface(getButtonTypeface((Button) root));
            }
        } catch (Exception ex) {
            // Each recursive call has its own catch, so a failure on one child is logged without
            // stopping its siblings.
            AppAnalytics.logException(Thread.currentThread().getName(), ex, false);
        }
    }

}
