package app.ui;

import com.zenvavio.android.R;

/**
 * View resource ids referenced by this package.
 */
public abstract class ResourceIds {
    /**
     * Values come from the generated R class and are fixed at build time.
     */
    public static final int signInButtonId = R.id.sign_in_button;
    public static final int findTokenId = R.id.findToken;
}
