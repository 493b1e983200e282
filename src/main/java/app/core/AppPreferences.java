/*
 * Stores the app's login, account, OAuth-flow, counter and settings values in one private
 * SharedPreferences file, reached through a lazily created singleton. init must supply a Context
 * before any getter or setter runs, because every accessor opens the file through that Context.
 * Setters write through an editor and apply it asynchronously, and getters return a fixed default
 * when a key is absent. The OAuth values form a hand-off: setOauthFlow and the error setters
 * record state that the consume methods read once and remove, so a second consume call sees the
 * default.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.support.EmailPicker;

import com.google.common.base.Strings;

public class AppPreferences {
    /**
     * Constant keys for entries in the "app_pref" file; a few entries further down ("app.version",
     * "account_deleted", "dialog_reviewed" and the "create.*" fields) use inline literals instead.
     */
    private static final String USERNAME_KEY = "com.zenvavio.android.app.username";
    private static final String PASSWORD_KEY = "com.zenvavio.android.app.password";
    private static final String EMAIL_KEY = "com.zenvavio.android.app.email";
    private static final String REGISTERED_EMAIL_KEY = "com.zenvavio.android.app.registered_email";
    private static final String USERID = "com.zenvavio.android.app.userid";
    private static final String SITEID = "com.zenvavio.android.app.siteid";
    private static final String LANGUAGE_KEY = "com.zenvavio.android.app.language";
    private static final String REMEMBER_PWD_STATE = "com.zenvavio.android.app.remember_pwd_state";
    private static final String GOOGLE_LOGIN_ENABLED = "com.zenvavio.android.app.google_login_enabled";
    private static final String FACEBOOK_LOGIN_ENABLED = "com.zenvavio.android.app.facebook_login_enabled";
    private static final String APPLE_LOGIN_ENABLED = "com.zenvavio.android.app.apple_login_enabled";
    private static final String OAUTH_FLOW_PROVIDER = "com.zenvavio.android.app.oauth_flow_provider";
    private static final String OAUTH_FLOW_TYPE = "com.zenvavio.android.app.oauth_flow_type";
    private static final String OAUTH_FLOW_STARTED_AT = "com.zenvavio.android.app.oauth_flow_started_at";
    private static final String OAUTH_LOGIN_ERROR_PENDING = "com.zenvavio.android.app.oauth_login_error_pending";
    private static final String OAUTH_WEB_ERROR_PENDING = "com.zenvavio.android.app.oauth_web_error_pending";
    /**
     * These keys have no package-style prefix but share the same file as the prefixed ones, so
     * they only need to differ from the other keys used here.
     */
    private static final String LOGIN_COUNT_KEY = "login_count";
    private static final String PUBLISH_COUNT_KEY = "publish_count";
    private static final String DIALOG_REVIEWABLE_KEY = "dialog_reviewable";
    private static final String PAYMENT_INFO_JSON = "payment_info_json";
    private static final String CREDENTIALS_ON_VIEW = "credentials_on_view";
    private static final String SITE_DOWNLOAD_URL = "site_download_url";
    private static final String USER_CONSENT = "user_consent";
    /**
     * Renaming this key would leave previously stored prices unread, and getPurchasingPrice would
     * fall back to its built-in default.
     */
    private static final String PURCHASING_PRICE = "v2_purchasing_price";

    /**
     * Set only by init and never cleared; getPreferences and saveCredentials both dereference it,
     * so any accessor called before init throws a NullPointerException.
     */
    private Context context;

    private AppPreferences() {

    }

    /**
     * Stores the Context on the shared instance, replacing any earlier one, so if init runs more
     * than once the last Context wins.
     */
    public static void init(Context context) {
        AppPreferencesHolder.instance.context = context;
    }

    /**
     * The holder class is initialised on first access, so the instance is created lazily under the
     * JVM's class-initialisation guarantees; this method does not check that init has run.
     */
    public static AppPreferences getInstance() {
        return AppPreferencesHolder.instance;
    }

    /**
     * Looks the file up by name on every call instead of caching it; every accessor goes through
     * here, so they all read and write the same file.
     */
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
    }

    /**
     * Removes username, password and the three provider login flags in one editor, so they are
     * applied together. Remember-password is written as false rather than removed, which reads the
     * same because its getter defaults to false. Email, registered email, user id and site id are
     * kept.
     */
    public void clearCredentials() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(USERNAME_KEY);
        editor.remove(PASSWORD_KEY);
        editor.putBoolean(REMEMBER_PWD_STATE, false);
        editor.remove(GOOGLE_LOGIN_ENABLED);
        editor.remove(FACEBOOK_LOGIN_ENABLED);
        editor.remove(APPLE_LOGIN_ENABLED);
        editor.apply();
    }

    /**
     * Returns "-" until setAppVersion has stored a value.
     */
    public String getAppVersion() {
        return getPreferences().getString("app.version", "-");
    }

    public void setAppVersion(String version) {
        getPreferences().edit().putString("app.version", version).apply();
    }

    /**
     * Returns the milliseconds elapsed since setOauthFlow recorded its start, or -1 when no start
     * is stored or the stored value is zero or negative. The key is removed either way, so only
     * the first call after a flow start sees a real value. Example: a stored start of 1,000 and a
     * current time of 4,000 give 3,000.
     */
    public long consumeOauthFlowStartedAt() {
        SharedPreferences prefs = getPreferences();
        long startedAt = prefs.getLong(OAUTH_FLOW_STARTED_AT, -1);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(OAUTH_FLOW_STARTED_AT);
        editor.apply();
        if (startedAt <= 0) return -1;
        return System.currentTimeMillis() - startedAt;
    }

    /**
     * Reads and removes the provider saved by setOauthFlow and returns null when none is stored;
     * the remove is applied even when nothing was there.
     */
    public String consumeOauthFlowProvider() {
        SharedPreferences prefs = getPreferences();
        String provider = prefs.getString(OAUTH_FLOW_PROVIDER, null);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(OAUTH_FLOW_PROVIDER);
        editor.apply();
        return provider;
    }

    /**
     * Same one-shot read as consumeOauthFlowProvider, for the flow type; it also yields null when
     * setOauthFlow was given a null type.
     */
    public String consumeOauthFlowType() {
        SharedPreferences prefs = getPreferences();
        String type = prefs.getString(OAUTH_FLOW_TYPE, null);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(OAUTH_FLOW_TYPE);
        editor.apply();
        return type;
    }

    /**
     * Unlike the flow consumers, this writes only when an error is present, so checking an empty
     * slot applies no edit.
     */
    public String consumeOauthLoginError() {
        SharedPreferences prefs = getPreferences();
        String error = prefs.getString(OAUTH_LOGIN_ERROR_PENDING, null);
        if (error != null) {
            prefs.edit().remove(OAUTH_LOGIN_ERROR_PENDING).apply();
        }
        return error;
    }

    /**
     * One-shot read of the pending web error, with the same rules as consumeOauthLoginError.
     */
    public String consumeOauthWebError() {
        SharedPreferences prefs = getPreferences();
        String error = prefs.getString(OAUTH_WEB_ERROR_PENDING, null);
        if (error != null) {
            prefs.edit().remove(OAUTH_WEB_ERROR_PENDING).apply();
        }
        return error;
    }

    /**
     * Reads the current count (0 when absent) and stores one more. The read and the write are
     * separate steps, so the new value is always the count seen at the read plus one.
     */
    public void incrementLoginCount() {
        int loginCount = getLoginCount() + 1;
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(LOGIN_COUNT_KEY, loginCount);
        editor.apply();
    }

    /**
     * Same read-then-store step as incrementLoginCount, applied to the publish count.
     */
    public void incrementPublishCount() {
        int publishCount = getPublishCount() + 1;
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(PUBLISH_COUNT_KEY, publishCount);
        editor.apply();
    }

    /**
     * The provider login flags default to false, so a flag removed by another setter or by
     * clearCredentials reads as disabled.
     */
    public boolean isAppleLoginEnabled() {
        return getPreferences().getBoolean(APPLE_LOGIN_ENABLED, false);
    }

    public boolean isDialogReviewable() {
        return getPreferences().getBoolean(DIALOG_REVIEWABLE_KEY, false);
    }

    public boolean isFacebookLoginEnabled() {
        return getPreferences().getBoolean(FACEBOOK_LOGIN_ENABLED, false);
    }

    public boolean isGoogleLoginEnabled() {
        return getPreferences().getBoolean(GOOGLE_LOGIN_ENABLED, false);
    }

    /**
     * Returns an empty string, not null, when no email is stored; saveCredentials treats empty as
     * missing.
     */
    public String getEmail() {
        return getPreferences().getString(EMAIL_KEY, "");
    }

    public String getLanguage() {
        return getPreferences().getString(LANGUAGE_KEY, "");
    }

    public int getLoginCount() {
        return getPreferences().getInt(LOGIN_COUNT_KEY, 0);
    }

    public String getPassword() {
        return getPreferences().getString(PASSWORD_KEY, "");
    }

    /**
     * Defaults to "{}", so a caller parsing the result as JSON gets an empty object rather than
     * null.
     */
    public String getPaymentInfoJson() {
        return getPreferences().getString(PAYMENT_INFO_JSON, "{}");
    }

    public int getPublishCount() {
        return getPreferences().getInt(PUBLISH_COUNT_KEY, 0);
    }

    public String getRegisteredEmail() {
        return getPreferences().getString(REGISTERED_EMAIL_KEY, "");
    }

    public boolean isRememberPwdState() {
        return getPreferences().getBoolean(REMEMBER_PWD_STATE, false);
    }

    public boolean isCredentialsOnView() {
        return getPreferences().getBoolean(CREDENTIALS_ON_VIEW, false);
    }

    /**
     * Unlike most string getters here, this one returns null when nothing is stored.
     */
    public String getSiteDownloadUrl() {
        return getPreferences().getString(SITE_DOWNLOAD_URL, null);
    }

    public String getSiteId() {
        return getPreferences().getString(SITEID, "");
    }

    public String getUserId() {
        return getPreferences().getString(USERID, "");
    }

    public String getUsername() {
        return getPreferences().getString(USERNAME_KEY, "");
    }

    /**
     * Returns the stored price string, or a fixed default string when none has been saved.
     */
    public String getPurchasingPrice() {
        return getPreferences().getString(PURCHASING_PRICE, "USD 6.9");
    }

    /**
     * Starts a flow with no type, which also clears any type left over from an earlier flow.
     */
    public void setOauthFlowProvider(String provider) {
        setOauthFlow(provider, null);
    }

    /**
     * Records provider, optional type and the current time in one apply, and
     * consumeOauthFlowStartedAt measures elapsed time from this timestamp. A null flowType removes
     * the stored type, so consumeOauthFlowType returns null instead of a stale value.
     */
    public void setOauthFlow(String provider, String flowType) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(OAUTH_FLOW_PROVIDER, provider);
        if (flowType == null) {
            editor.remove(OAUTH_FLOW_TYPE);
        } else {
            editor.putString(OAUTH_FLOW_TYPE, flowType);
        }
        editor.putLong(OAUTH_FLOW_STARTED_AT, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Reads the inline "account_deleted" key written by setAccountDeleted and defaults to false.
     */
    public boolean isAccountDeleted() {
        return getPreferences().getBoolean("account_deleted", false);
    }

    /**
     * Writes all four form fields in one apply, so they become visible together.
     */
    public void saveCreateForm(String master, String password, String site, String email) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("create.master", master);
        editor.putString("create.password", password);
        editor.putString("create.site", site);
        editor.putString("create.email", email);
        editor.apply();
    }

    /**
     * Username and password are always overwritten. EmailPicker is queried with the purchase
     * provider only when the EMAIL_KEY entry is null or empty, and its result is stored as
     * returned. The check reads EMAIL_KEY, not REGISTERED_EMAIL_KEY.
     */
    public void saveCredentials(String username, String password, String purchaseProvider) {
        SharedPreferences sp = getPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(USERNAME_KEY, username);
        editor.putString(PASSWORD_KEY, password);
        String registeredEmail = sp.getString(EMAIL_KEY, "");
        if (Strings.isNullOrEmpty(registeredEmail)) {
            registeredEmail = new EmailPicker(context).findAccount(purchaseProvider);
            editor.putString(EMAIL_KEY, registeredEmail);
        }
        editor.apply();
    }

    /**
     * The registered email is kept apart from the email filled in by saveCredentials, and
     * clearCredentials leaves both in place.
     */
    public void setRegisteredEmail(String registeredEmail) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(REGISTERED_EMAIL_KEY, registeredEmail);
        editor.apply();
    }

    public void setSiteId(String siteId) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(SITEID, siteId);
        editor.apply();
    }

    public void setUserId(String userId) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(USERID, userId);
        editor.apply();
    }

    /**
     * Writes the same inline key that isAccountDeleted reads.
     */
    public void setAccountDeleted(boolean isDeleted) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("account_deleted", isDeleted);
        editor.apply();
    }


    /**
     * Passing true removes the other two provider flags, so afterwards only this flag reads true.
     * Passing false clears only this flag and leaves the others as they were.
     */
    public void setAppleLoginEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(APPLE_LOGIN_ENABLED, isEnabled);
        if (isEnabled) {
            editor.remove(GOOGLE_LOGIN_ENABLED);
            editor.remove(FACEBOOK_LOGIN_ENABLED);
        }
        editor.apply();
    }

    public void setDialogReviewable(boolean reviewable) {
        getPreferences().edit().putBoolean(DIALOG_REVIEWABLE_KEY, reviewable).apply();
    }

    /**
     * Writes an inline key separate from DIALOG_REVIEWABLE_KEY, so the reviewed and reviewable
     * flags are set independently.
     */
    public void setDialogReviewed(boolean reviewed) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("dialog_reviewed", reviewed);
        editor.apply();
    }

    /**
     * Same exclusive rule as setAppleLoginEnabled: passing true removes the other two provider
     * flags.
     */
    public void setFacebookLoginEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(FACEBOOK_LOGIN_ENABLED, isEnabled);
        if (isEnabled) {
            editor.remove(GOOGLE_LOGIN_ENABLED);
            editor.remove(APPLE_LOGIN_ENABLED);
        }
        editor.apply();
    }

    /**
     * Same exclusive rule: enabling this provider removes the other two flags, while disabling
     * leaves them untouched.
     */
    public void setGoogleLoginEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(GOOGLE_LOGIN_ENABLED, isEnabled);
        if (isEnabled) {
            editor.remove(FACEBOOK_LOGIN_ENABLED);
            editor.remove(APPLE_LOGIN_ENABLED);
        }
        editor.apply();
    }

    public void setLanguage(String language) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(LANGUAGE_KEY, language);
        editor.apply();
    }

    public void setPaymentInfoJson(String pricingInfo) {
        getPreferences().edit().putString(PAYMENT_INFO_JSON, pricingInfo).apply();
    }

    /**
     * A null or empty error removes the pending value instead of storing it, so
     * consumeOauthLoginError then returns null.
     */
    public void setOauthLoginErrorPending(String error) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (error == null || error.isEmpty()) {
            editor.remove(OAUTH_LOGIN_ERROR_PENDING);
        } else {
            editor.putString(OAUTH_LOGIN_ERROR_PENDING, error);
        }
        editor.apply();
    }

    /**
     * Same null-or-empty rule as setOauthLoginErrorPending, for the web error slot.
     */
    public void setOauthWebErrorPending(String error) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (error == null || error.isEmpty()) {
            editor.remove(OAUTH_WEB_ERROR_PENDING);
        } else {
            editor.putString(OAUTH_WEB_ERROR_PENDING, error);
        }
        editor.apply();
    }

    /**
     * clearCredentials also writes false here.
     */
    public void setRememberPwdState(boolean rememberFlag) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(REMEMBER_PWD_STATE, rememberFlag);
        editor.apply();
    }

    public void setCredentialsOnView(boolean show) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(CREDENTIALS_ON_VIEW, show);
        editor.apply();
    }

    public void setSiteDownloadUrl(String siteDownloadUrl) {
        getPreferences().edit().putString(SITE_DOWNLOAD_URL, siteDownloadUrl).apply();
    }

    public void setUserConsent(boolean consent) {
        getPreferences().edit().putBoolean(USER_CONSENT, consent).apply();
    }

    public void setPurchasingPrice(String price){
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PURCHASING_PRICE, price);
        editor.apply();
    }


    /**
     * Holds the single instance. Its static field is initialised when the holder is first touched,
     * which happens through init or getInstance.
     */
    private static abstract class AppPreferencesHolder {
        public static AppPreferences instance = new AppPreferences();
    }
}
