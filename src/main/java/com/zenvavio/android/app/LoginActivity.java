/*
 * Runs the sign-in screen, which has two states: a collapsed state with the Google, Apple and
 * Facebook buttons plus an action row, and an expanded state with the e-mail/password form.
 * expandExtraFields and collapseExtraFields switch between them through the shared
 * extraFieldsExpanded flag. Password login and each OAuth provider go through an async verify
 * task; its success callback raises the login count in AppPreferences and opens V2Activity when
 * the returned URL qualifies. onResume restores credentials, shows stored errors, tries at most
 * one silent provider login per instance and may send new users to WelcomeActivity. Every login
 * path calls showProgress and recordRequestTime first, so the callbacks can hide the overlay and
 * report the elapsed time.
 */
package com.zenvavio.android.app;

import com.zenvavio.android.http.VerifyLoginHttpRequest;
import iab.ValidationGetTask;
import iab.VerifyFacebookOAuthTask;
import iab.VerifyGoogleOAuthTask;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppPreferences;
import app.core.LocaleService;
import app.ui.binding.LoginFormBinding;
import app.dialog.AlertDialogs;
import app.support.AppAnalytics;
import app.support.BrowserLauncher;
import app.support.DeviceInfo;
import app.support.GoogleSignInHelper;
import app.support.ScreenInfo;
import app.support.TempFileCleaner;

import com.facebook.AccessToken;
import com.google.common.base.Strings;
import com.zenvavio.android.BuildConfig;
import com.zenvavio.android.R;
import com.zenvavio.android.app.workspace.v2.V2Activity;
import com.zenvavio.android.utils.FacebookSignInHelper;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    /**
     * View binding inflated in onCreate; every UI method below reaches its views through it, so
     * none of them may run before onCreate has set it.
     */
    private LoginFormBinding binding;

    /**
     * Counts rejected or maintenance-blocked attempts for the lifetime of this instance and is
     * sent to analytics with each failure. Password and Google failures increase it; the Facebook
     * callbacks do not.
     */
    private Integer failedAttempts = 0;

    /**
     * Set from loadSourceLabel only on a fresh start (no saved state); after recreation it stays
     * null.
     */
    private String storeName;

    /**
     * Shared preference store that holds remembered credentials, OAuth provider flags, the login
     * count and one-shot flags such as account-deleted.
     */
    AppPreferences authStore;

    /**
     * Wall-clock time of the last login request; computeElapsedMillis subtracts it so the
     * analytics durations cover the request from the tap onward.
     */
    private long startTime;

    /**
     * Not saved in instance state, so a recreated activity (for example after rotation) may try
     * the silent provider login again on its next onResume.
     */
    private boolean autoLoginAttempted = false;

    private GoogleSignInHelper googleHelper;
    private FacebookSignInHelper facebookHelper;

    /**
     * E-mail handed back through onActivityResult; restoreCredentials puts it in the field once
     * and then clears it.
     */
    private String pendingEmail;
    /**
     * Guards the register redirect in onResume so it is evaluated at most once per instance.
     */
    private boolean registerRedirectChecked = false;

    // Opens the store page matching the store name of this build
    private DialogInterface.OnClickListener storeLinkListener = new DialogInterface.OnClickListener() {
        // Chooses the store URL from storeName; an unknown or unmatched name falls back to the
        // generic app store URL. If no activity can handle that URL, the web store page is opened
        // instead and the exception is logged.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                String storeUrl;
                switch (storeName) {
                    case "Yandex":
                        storeUrl = getString(R.string.yandex_store_base_url);
                        break;
                    case "Samsung":
                        storeUrl = getString(R.string.samsung_store_base_url);
                        break;
                    case "Amazon":
                        storeUrl = getString(R.string.amazon_market_base_url);
                        break;
                    case "Google":
                        storeUrl = getString(R.string.google_play_base_url);
                        break;
                    default:
                        storeUrl = getString(R.string.appstore_url);
                        break;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
            } catch (ActivityNotFoundException ex) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.store_web_url))));
                AppAnalytics.logException(Thread.currentThread().getName(), ex, false);
            }
        }
    };

    /**
     * The Facebook helper sees every result first so the SDK can finish its own login flow. Only
     * request code 83 with result code 23 is read here: the "ExistingEmail" extra is kept in
     * pendingEmail and filled into the form on the next restoreCredentials.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (facebookHelper != null) {
            facebookHelper.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
        logMessage("onActivityResult req:" + requestCode + " res:" + resultCode + " intent:"+data);
        if (requestCode == 83) {
            if (resultCode == 23) {
                if (data != null) {
                    pendingEmail = data.getStringExtra("ExistingEmail");
                }
            }
        }
    }

    /**
     * With the keyboard up, back only hides it, and also collapses the form when it is open, the
     * remember option is off and the e-mail field is empty. With no keyboard, back collapses the
     * form under the same conditions and otherwise leaves the activity.
     */
    @Override
    public void onBackPressed() {
        // Back first hides the keyboard or collapses the empty login form
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(binding.emailInput.getWindowToken(), 0);
            if (extraFieldsExpanded && !rememberPassword && binding.emailInput.getText().toString().isEmpty()) {
                collapseExtraFields(true);
            }
        } else if (extraFieldsExpanded && !rememberPassword && binding.emailInput.getText().toString().isEmpty()) {
            collapseExtraFields(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the UI, wires all listeners and then sets the remember and expansion state. A fresh
     * start takes this state from AppPreferences; a recreated activity takes it from the saved
     * Bundle. Credentials themselves are filled in later by onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        authStore = AppPreferences.getInstance();

        // Phones get no orientation lock.
        if (!ScreenInfo.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        binding = LoginFormBinding.inflate(getLayoutInflater());
        setContentView(binding.getRootView());
        initToolbar(R.id.toolbar);

        // Defer focus clearing until after layout
        binding.getRootView().post(new Runnable() {
            @Override
            public void run() {
                binding.emailInput.clearFocus();
                binding.getRootView().requestFocus();
            }
        });

        setupVersionLabel();

        setupReportLink();

        // Pressing Done on the keyboard, or Enter on a hardware key-down, submits the form just
        // like the submit button.
        binding.passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    submitLogin();
                    handled = true;
                }
                return handled;
            }
        });

        binding.forgotPasswordButton.setOnClickListener(view -> openForgotPassword());
        binding.rememberCheckBox.setOnClickListener(this::onRememberPwdCheckBoxClick);
        binding.actionButton.setOnClickListener(this::onOpenAnAccountBtnClick);

        // An empty listener still makes the progress footer clickable, so taps on the visible
        // overlay are consumed instead of reaching the views beneath it.
        binding.footerLayout.setOnClickListener(view -> {
        });

        binding.submitButton.setOnClickListener(view -> submitLogin());

        // Benutzername-Feld klick öffnet die restlichen Felder
        binding.emailInput.setOnClickListener(view -> {
            if (!extraFieldsExpanded) {
                expandExtraFields(true);
            }
        });
        // Losing focus collapses the form back to the provider buttons only when nothing was typed
        // and credentials are not remembered. collapseExtraFields clears the flag before it clears
        // focus, so the focus change it causes does not call it again.
        binding.emailInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && !extraFieldsExpanded) {
                expandExtraFields(true);
            } else if (!hasFocus && extraFieldsExpanded && !rememberPassword
                    && binding.emailInput.getText().toString().isEmpty()) {
                // Leer → anderen Block wieder anzeigen
                collapseExtraFields(true);
            }
        });
        // Handles text cleared programmatically while the field has no focus, for example after a
        // successful login that does not remember credentials; the focus listener does not see
        // that case.
        binding.emailInput.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {
                if (s.length() == 0 && extraFieldsExpanded && !rememberPassword
                        && !binding.emailInput.hasFocus()) {
                    collapseExtraFields(true);
                }
            }
        });

        googleHelper = new GoogleSignInHelper(this);
        facebookHelper = new FacebookSignInHelper(this);

        binding.googleButton.setOnClickListener(view -> startGoogleLogin());
        binding.facebookButton.setOnClickListener(view -> startFacebookLogin());
        binding.appleButton.setOnClickListener(view -> startAppleLogin());

        // Checked means hidden: the listener maps true to the password input type. It is set
        // before the listener is attached, so this initial call does not run the listener.
        binding.passwordVisibility.setChecked(true);

        binding.passwordVisibility.setOnCheckedChangeListener((buttonView, isChecked) -> {
            logMessage("loginPasswordVisibility " + isChecked);

            // Changing the input type resets the cursor and the typeface, so the selection end is
            // saved first and the font and selection are applied again afterwards.
            int pos = binding.passwordInput.getSelectionEnd();
            int type = InputType.TYPE_CLASS_TEXT |
                    (isChecked ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            binding.passwordInput.setInputType(type);
            binding.passwordInput.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/NunitoSans_10pt-Bold.ttf"));
            binding.passwordInput.setSelection(pos);
        });

        if (savedInstanceState == null) {
            String storedVersion = authStore.getAppVersion();
            logMessage("Version " + storedVersion + " / " + storedVersion.length());
            logMessage("BuildConfig.VERSION_NAME " + BuildConfig.VERSION_NAME + " / " + BuildConfig.VERSION_NAME.length());
            storeName = loadSourceLabel();
            // If credentials are remembered, the form opens immediately without animation so the
            // restored e-mail and password are visible.
            applyRememberPassword(authStore.isRememberPwdState());
            if (rememberPassword) {
                expandExtraFields(false);
            }
        } else {
            // Kein Credential-Restore bei onCreate: autoLoginAttempted bleibt false,
            // onResume versucht Auto-Login oder stellt Credentials wieder her.
            applyRememberPassword(savedInstanceState.getBoolean(KeyRememberPass));
            // The waiting-pane flag records whether the progress footer was visible when state was
            // saved.
            if (savedInstanceState.getBoolean(KeyWaitingPane)) {
                showProgress();
            }
            if (savedInstanceState.getBoolean(KeyIsExpanded, false)) {
                expandExtraFields(false);
            }
        }
        // Autofill importance depends on the stored Google flag, so it is set once the views exist
        // and again on every resume.
        updateAutofillHints();

        logMessage("onCreate " + savedInstanceState);
    }

    /**
     * Clears the saved create-form fields with four empty strings and passes the app's external
     * pictures directory to TempFileCleaner.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        authStore.saveCreateForm("", "", "", "");
        TempFileCleaner.delete(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        logMessage("onDestroy");
    }

    // User clicked on link to create a profile
    public void onOpenAnAccountBtnClick(View view) {

        if (!hasNetwork()) {
            showToast(R.string.no_network_message);
            return;
        }

        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the startSync calls in the login success handlers.
        CookieSyncManager.getInstance().stopSync();
        logMessage("onPause");
    }

    // Checkbox clicked
    // Remember Password
    public void onRememberPwdCheckBoxClick(View view) {

        rememberPassword = binding.rememberCheckBox.isChecked();

        if (view.getId() != binding.rememberCheckBox.getId()) {
            binding.rememberCheckBox.setChecked(!rememberPassword);
            logMessage("onRememberPwdCheckBoxClick toggle from " + rememberPassword);
            rememberPassword = !rememberPassword;
        }
        logMessage("onRememberPwdCheckBoxClick " + view.getId() + "/" + binding.rememberCheckBox.getId() + ": " + rememberPassword);
        if (rememberPassword) {
            binding.passwordVisibility.setChecked(true);
        } else {
            setPasswordText("");
            authStore.setRememberPwdState(false);
            authStore.clearCredentials();
        }
        setToggleVisible(!rememberPassword);
    }

    /**
     * The order matters: credentials are restored before the stored one-shot flags are handled, so
     * the credentials-on-view reset can still empty the fields afterwards. After that, at most one
     * silent provider login and the one-time register redirect may start.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Restores only when both fields are empty, so text the user typed survives a trip away
        // from the activity.
        if (binding.passwordInput.getText().length() < 1 &&
                binding.emailInput.getText().length() < 1) {
            restoreCredentials();
        }

        hideProgressView();

        // The flag is cleared before the dialog is shown, so the account-deleted notice appears on
        // one resume only.
        if (authStore.isAccountDeleted()) {
            authStore.setAccountDeleted(false);
            String message = getString(R.string.err_6003) + "<br><br>" + getString(R.string.support_hint);
            AlertDialogs.newInstanceWithMessage(Html.fromHtml(message).toString()).show(getFragmentManager(), "SDAlertDialog");
        }

        showOAuthError();

        if (authStore.isCredentialsOnView()) {
            resetFields();
            authStore.setCredentialsOnView(false);
        }

        updateAutofillHints();

        // Providers are tried in a fixed priority (Google, then Apple, then Facebook), and only
        // the first one whose stored flag is set is used. The flag is raised before the call, so a
        // failed attempt is not repeated on later resumes of this instance.
        if (!autoLoginAttempted && authStore.isGoogleLoginEnabled() && hasNetwork()) {
            autoLoginAttempted = true;
            logMessage("Attempting auto login with Google");
            tryAutoLoginWithGoogle();
        } else if (!autoLoginAttempted && authStore.isAppleLoginEnabled() && hasNetwork()) {
            autoLoginAttempted = true;
            logMessage("Attempting auto login with Apple");
            tryAutoLoginWithApple();
        } else if (!autoLoginAttempted && authStore.isFacebookLoginEnabled() && hasNetwork()) {
            autoLoginAttempted = true;
            logMessage("Attempting auto login with Facebook");
            tryAutoLoginWithFacebook();
        }

        // The register redirect is checked once per instance, so coming back from WelcomeActivity
        // does not open it again.
        if (!registerRedirectChecked) {
            registerRedirectChecked = true;
            if (hasNetwork() && shouldRedirectToRegister()) {
                Intent intent = new Intent(this, WelcomeActivity.class);
                startActivity(intent);
            }
        }

        logMessage("onResume language:" + authStore.getLanguage() + " local:" + LocaleService.getInstance().getLocale() + " server:" + LocaleService.getInstance().getServerLocaleShortCode());
    }

    /**
     * These three booleans are all that onCreate reads back; field contents are left to the views'
     * own state saving and to onResume.
     */
    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        outstate.putBoolean(KeyRememberPass, rememberPassword);
        outstate.putBoolean(KeyWaitingPane, binding.footerLayout.getVisibility() == View.VISIBLE);
        outstate.putBoolean(KeyIsExpanded, extraFieldsExpanded);
    }

    // Click on <Forgot Pwd>
    public void openForgotPassword() {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Validates locally before any request: the e-mail needs at least 3 characters and the
     * password at least 6. For example "ab"/"secret1" shows err_0002 without contacting the
     * server. If starting the request throws, the progress overlay is hidden again.
     */
    void submitLogin() {

        if (!hasNetwork()) {
            AlertDialogs.newInstanceWithMessageId(R.string.no_network_message).show(getFragmentManager(), "NoNet");
            return;
        }

        String email = readEmail();
        String password = readPassword();

        boolean validCredential = isValidEmail(email) && isValidPassword(password);
        if (validCredential) {
            try {
                showProgress();
                recordRequestTime();
                loginWithPassword(email, password);
            } catch (Exception ex) {
                AppAnalytics.logException(Thread.currentThread().getName(), ex, false);
                AlertDialogs.newInstanceWithMessageId(R.string.err_0500).show(getFragmentManager(), "ErrorDialog");
                hideProgressView();
            }
        } else {
            AlertDialogs.newInstanceWithMessageId(R.string.err_0002).show(getFragmentManager(), "ErrorDialog");
        }
    }

    /**
     * Shows the progress overlay and starts the timer before the browser-based Apple flow;
     * startAppleSignIn hides the overlay again once it has a URL or an error.
     */
    public void startAppleLogin() {
        if (!hasNetwork()) {
            AlertDialogs.newInstanceWithMessageId(R.string.no_network_message).show(getFragmentManager(), "NoNet");
            return;
        }
        showProgress();
        recordRequestTime();
        startAppleSignIn();
    }

    /**
     * The overlay stays visible until a Facebook or backend callback hides it.
     */
    public void startFacebookLogin() {
        if (!hasNetwork()) {
            AlertDialogs.newInstanceWithMessageId(R.string.no_network_message).show(getFragmentManager(), "NoNet");
            return;
        }
        showProgress();
        recordRequestTime();
        startFacebookSignIn();
    }

    /**
     * Any exception thrown while starting the Google flow is logged and reported with err_0500,
     * and the overlay is removed so the screen does not stay blocked.
     */
    public void startGoogleLogin() {
        if (!hasNetwork()) {
            AlertDialogs.newInstanceWithMessageId(R.string.no_network_message).show(getFragmentManager(), "NoNet");
            return;
        }
        try {
            showProgress();
            recordRequestTime();
            startGoogleSignIn();
        } catch (Exception ex) {
            AppAnalytics.logException(Thread.currentThread().getName(), ex, false);
            AlertDialogs.newInstanceWithMessageId(R.string.err_0500).show(getFragmentManager(), "ErrorDialog");
            hideProgressView();
        }
    }

    /**
     * Only checks length; 6 or more characters passes.
     */
    private boolean isValidPassword(String pw) {
        //noinspection SimplifiableIfStatement
        if (pw.length() < 6) {
            return false;
        }
        return true;
    }

    /**
     * Only checks length; 3 or more characters passes, so no address format is required.
     */
    private boolean isValidEmail(String email) {
        //noinspection SimplifiableIfStatement
        if (email.length() < 3) {
            return false;
        }
        return true;
    }

    /**
     * Hides the provider buttons and shows the form. It returns at once if the form is already
     * open, so repeated focus and click events are harmless. When animated, the old views fade out
     * over 150 ms and only then are swapped to GONE, and the new views start at alpha 0 and fade
     * in; without animation the views are swapped directly with no alpha change.
     */
    private void expandExtraFields(boolean animate) {
        if (extraFieldsExpanded) return;
        extraFieldsExpanded = true;
        long dur = animate ? 150 : 0;

        if (!animate) {
            binding.googleButton.setVisibility(View.GONE);
            binding.appleButton.setVisibility(View.GONE);
            binding.facebookButton.setVisibility(View.GONE);
            binding.actionRow.setVisibility(View.GONE);
            binding.formLayout.setVisibility(View.VISIBLE);
            binding.footerRow.setVisibility(View.VISIBLE);
            binding.submitButton.setVisibility(View.VISIBLE);
            binding.topRow.setVisibility(View.VISIBLE);
            return;
        }

        AnimatorSet exitAnims = new AnimatorSet();
        exitAnims.playTogether(
                ObjectAnimator.ofFloat(binding.googleButton, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(binding.appleButton, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(binding.facebookButton, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(binding.actionRow, "alpha", 1f, 0f)
        );
        exitAnims.setDuration(dur);
        exitAnims.setInterpolator(new AccelerateDecelerateInterpolator());
        exitAnims.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                binding.googleButton.setVisibility(View.GONE);
                binding.appleButton.setVisibility(View.GONE);
                binding.facebookButton.setVisibility(View.GONE);
                binding.actionRow.setVisibility(View.GONE);
                binding.formLayout.setAlpha(0f);
                binding.formLayout.setVisibility(View.VISIBLE);
                binding.footerRow.setAlpha(0f);
                binding.footerRow.setVisibility(View.VISIBLE);
                binding.submitButton.setAlpha(0f);
                binding.submitButton.setVisibility(View.VISIBLE);
                binding.topRow.setAlpha(0f);
                binding.topRow.setVisibility(View.VISIBLE);

                AnimatorSet enterAnims = new AnimatorSet();
                enterAnims.playTogether(
                        ObjectAnimator.ofFloat(binding.formLayout, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(binding.footerRow, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(binding.submitButton, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(binding.topRow, "alpha", 0f, 1f)
                );
                enterAnims.setDuration(dur);
                enterAnims.setInterpolator(new AccelerateDecelerateInterpolator());
                enterAnims.start();
            }
        });
        exitAnims.start();
    }

    /**
     * Mirror of expandExtraFields. The keyboard is dismissed and focus moved to the root view
     * first, so the e-mail field no longer holds focus once it is hidden. The animated path resets
     * the button alphas to 0 before fading them in, because the expand animation left them at 0.
     */
    private void collapseExtraFields(boolean animate) {
        if (!extraFieldsExpanded) return;
        extraFieldsExpanded = false;

        // Force keyboard close + clear focus
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(binding.emailInput.getWindowToken(), 0);
        }
        binding.emailInput.clearFocus();
        binding.getRootView().requestFocus();
        long dur = animate ? 150 : 0;

        if (!animate) {
            binding.googleButton.setAlpha(1f);
            binding.appleButton.setAlpha(1f);
            binding.facebookButton.setAlpha(1f);
            binding.actionRow.setAlpha(1f);
            binding.googleButton.setVisibility(View.VISIBLE);
            binding.appleButton.setVisibility(View.VISIBLE);
            binding.facebookButton.setVisibility(View.VISIBLE);
            binding.actionRow.setVisibility(View.VISIBLE);
            binding.formLayout.setVisibility(View.GONE);
            binding.footerRow.setVisibility(View.GONE);
            binding.submitButton.setVisibility(View.GONE);
            binding.topRow.setVisibility(View.GONE);
            return;
        }

        AnimatorSet exitAnims = new AnimatorSet();
        exitAnims.playTogether(
                ObjectAnimator.ofFloat(binding.formLayout, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(binding.footerRow, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(binding.submitButton, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(binding.topRow, "alpha", 1f, 0f)
        );
        exitAnims.setDuration(dur);
        exitAnims.setInterpolator(new AccelerateDecelerateInterpolator());
        exitAnims.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                binding.formLayout.setVisibility(View.GONE);
                binding.footerRow.setVisibility(View.GONE);
                binding.submitButton.setVisibility(View.GONE);
                binding.topRow.setVisibility(View.GONE);
                binding.googleButton.setAlpha(0f);
                binding.appleButton.setAlpha(0f);
                binding.facebookButton.setAlpha(0f);
                binding.actionRow.setAlpha(0f);
                binding.googleButton.setVisibility(View.VISIBLE);
                binding.appleButton.setVisibility(View.VISIBLE);
                binding.facebookButton.setVisibility(View.VISIBLE);
                binding.actionRow.setVisibility(View.VISIBLE);

                AnimatorSet enterAnims = new AnimatorSet();
                enterAnims.playTogether(
                        ObjectAnimator.ofFloat(binding.googleButton, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(binding.appleButton, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(binding.facebookButton, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(binding.actionRow, "alpha", 0f, 1f)
                );
                enterAnims.setDuration(dur);
                enterAnims.setInterpolator(new AccelerateDecelerateInterpolator());
                enterAnims.start();
            }
        });
        exitAnims.start();
    }

    /**
     * Returns the label that is saved with remembered credentials and reported to analytics as the
     * login source.
     */
    private String loadSourceLabel() {
        return getResources().getString(R.string.toast_login);
    }

    /**
     * Elapsed time since recordRequestTime, e.g. start 10,000 and now 12,350 gives 2,350 ms. If
     * recordRequestTime was never called, startTime is 0 and the result is the full current time.
     */
    private long computeElapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    private void recordRequestTime() {
        this.startTime = System.currentTimeMillis();
    }

    private String readPassword() {
        return binding.passwordInput.getText().toString();
    }

    private String readEmail() {
        return binding.emailInput.getText().toString();
    }

    /**
     * Offers every account on the device, unlike the silent auto login, which only uses accounts
     * that were already authorized. On success the ID token, the nonce and the stored language are
     * passed on to the backend check.
     */
    private void startGoogleSignIn() {
        googleHelper.signInWithAllAccounts(new GoogleSignInHelper.SignInCallback() {
            @Override
            public void onSuccess(String email, String idToken, String nonce) {
                logMessage("Google Sign-In successful for: " + email);
                loginWithGoogleOAuth(idToken, nonce, authStore.getLanguage());
            }
            @Override
            public void onError(String error) {
                logMessage("Google Sign-In error: " + error);
                // A null error, or any text containing "cancelled" in any case, counts as the user
                // backing out: the overlay is hidden and no dialog is shown.
                if (error == null || error.toLowerCase().contains("cancelled")) {
                    // User cancelled - don't show error dialog
                    hideProgressView();
                } else {
                    AppAnalytics.logException(Thread.currentThread().getName(), new Exception("Google Sign-In error: " + error), false);
                    hideProgressView();
                    AlertDialogs.newInstanceWithMessage(error).show(getFragmentManager(), "ErrorDialog");
                }
            }
            @Override
            public void onNotConfigured() {
                hideProgressView();
                AlertDialogs.newInstanceWithMessage("Google Sign-In is not configured. Please set google_server_client_id in config.xml").show(getFragmentManager(), "ErrorDialog");
            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the footer's layout space; onSaveInstanceState treats only
     * VISIBLE as waiting.
     */
    private void hideProgressView() {
        binding.footerLayout.setVisibility(View.INVISIBLE);
    }

    private boolean hasLoggedInBefore() {
        return authStore.getLoginCount() > 0;
    }

    /**
     * Sends only apparent new users to registration. It returns false when connectivity is known
     * and down, when the stored login count is above 0, or when any OAuth provider flag is set.
     * Otherwise it returns true unless credentials are remembered with a non-empty username.
     * Example: count 0, no provider flags, remember off gives true.
     */
    public boolean shouldRedirectToRegister() {
        if (getConnectivity() != null && !hasNetwork()) {
            return false;
        }
        if (hasLoggedInBefore()) {
            return false;
        }
        if (authStore.isGoogleLoginEnabled() || authStore.isAppleLoginEnabled() || authStore.isFacebookLoginEnabled()) {
            return false;
        }
        // Kein Remember-Passwort oder kein Benutzername gespeichert → Neu-User
        return !authStore.isRememberPwdState() || authStore.getUsername().isEmpty();
    }

    private void showToast(int messageId) {
        Toast.makeText(LoginActivity.this, messageId, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs VerifyLoginHttpRequest with the entered credentials. Success work is posted with
     * runOnUiThread, while the failure handlers check isUiAvailable before touching views because
     * the activity may be gone when they run.
     */
    private void loginWithPassword(final String email, final String password) {
        new VerifyLoginHttpRequest(this, new VerifyLoginHttpRequest.LoginCallback() {

            @Override
            public void onValid(final String loginUrl) {
                // The credentials are read again from the fields here, at success time, rather
                // than taken from the request parameters.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard();
                        CookieSyncManager.getInstance().startSync();
                        authStore.incrementLoginCount();
                        // Equal to exactly 2, so the second-login event fires once, on the login
                        // that moves the count from 1 to 2.
                        if (authStore.getLoginCount() == 2) {
                            AppAnalytics.logSecondLogin("login");
                        }
                        if (rememberPassword) {
                            authStore.setRememberPwdState(true);
                            authStore.saveCredentials(readEmail(), readPassword(), loadSourceLabel());
                        } else {
                            setEmailText("");
                            setPasswordText("");
                        }

                        logMessage("onValidCredential: " + loginUrl);
                        // Only URLs accepted by V2Activity.isEditorUrl open the workspace; for any
                        // other URL this handler starts no activity.
                        if (V2Activity.isEditorUrl(loginUrl)) {
                            Intent intent = new Intent(LoginActivity.this, V2Activity.class);
                            intent.putExtra("loginUrl", loginUrl);
                            startActivity(intent);
                        }
                    }
                });
                // Runs on the callback's own thread, so it may be logged before the posted UI work
                // has run.
                AppAnalytics.logLogin(loadSourceLabel(), computeElapsedMillis());
            }

            @Override
            public void onInvalid() {
                // Elapsed time is taken before the counter is raised, and analytics is logged even
                // when the UI is already gone.
                long time = computeElapsedMillis();
                failedAttempts++;
                AppAnalytics.logSignInFailedCounted("password", "onInvalidCredential", time, (long) failedAttempts);
                if (!isUiAvailable()) {
                    AppAnalytics.logCallbackError("LoginActivity", "onInvalidCredential");
                    return;
                }
                hideProgressView();
                AlertDialogs.newInstanceWithMessageId(R.string.err_0002).show(getFragmentManager(), "ErrorDialog");
            }

            @Override
            public void onMaintenance() {
                long time = computeElapsedMillis();
                failedAttempts++;
                AppAnalytics.logSignInFailedCounted("password", "onServerMaintenance", time, (long) failedAttempts);

                if (!isUiAvailable()) {
                    AppAnalytics.logCallbackError("LoginActivity", "onServerMaintenance");
                    return;
                }

                hideProgressView();
                AlertDialogs.newInstanceWithMessageId(R.string.err_0501).show(getFragmentManager(), "ErrorDialog");
            }

            @Override
            public void onSystemError(String error) {
                long time = computeElapsedMillis();
                AppAnalytics.logSignInFailedTimed("password", "onSystemError: " + error, time);

                if (!isUiAvailable()) {
                    AppAnalytics.logCallbackError("LoginActivity", "onSystemError");
                    return;
                }

                hideProgressView();
                AlertDialogs.newInstanceWithMessageId(R.string.err_0500).show(getFragmentManager(), "ErrorDialog");
            }
        }).execute(new VerifyLoginHttpRequest.LoginParams(email, password));
    }

    /**
     * HIDE_IMPLICIT_ONLY leaves a keyboard that the user opened explicitly on screen.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(binding.passwordInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Same success handling as password login, except that no credentials are saved: only the
     * Google flag is stored. That flag makes later resumes try a silent Google login and turns
     * autofill off for the fields.
     */
    private void loginWithGoogleOAuth(final String idToken, final String nonce, final String language) {
        new VerifyGoogleOAuthTask(this, new VerifyGoogleOAuthTask.VerifyCallback() {

            @Override
            public void onSuccess(final String loginUrl) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard();
                        CookieSyncManager.getInstance().startSync();
                        authStore.incrementLoginCount();
                        if (authStore.getLoginCount() == 2) {
                            AppAnalytics.logSecondLogin("login");
                        }
                        // Bei OAuth kein Benutzername/Passwort vorhanden – nur Flag setzen
                        authStore.setGoogleLoginEnabled(true);
                        updateAutofillHints();
                        setEmailText("");
                        setPasswordText("");

                        logMessage("onValidCredential (Google OAuth): " + loginUrl);
                        if (V2Activity.isEditorUrl(loginUrl)) {
                            Intent intent = new Intent(LoginActivity.this, V2Activity.class);
                            intent.putExtra("loginUrl", loginUrl);
                            startActivity(intent);
                        }
                    }
                });
                AppAnalytics.logLogin("Google OAuth", computeElapsedMillis());
            }

            @Override
            public void onInvalid(String error, String errorDetails) {
                long time = computeElapsedMillis();
                failedAttempts++;
                AppAnalytics.logSignInFailedDetailed("google", "onInvalidCredential", time, (long) failedAttempts, errorDetails);

                if (!isUiAvailable()) {
                    AppAnalytics.logCallbackError("LoginActivity", "onInvalidCredential");
                    return;
                }

                hideProgressView();

                DialogFragment dialog;
                // A non-blank server message is shown trimmed, with links made clickable, in a
                // dialog that can be cancelled; a blank or null message falls back to the generic
                // credential error.
                if (error != null && !error.trim().isEmpty()) {
                    String trimmedError = error.trim();
                    Log.i(TAG, "Google OAuth error message: " + trimmedError);
                    dialog = AlertDialogs.newInstanceWithMessage(trimmedError)
                            .setLinkify(true);
                    dialog.setCancelable(true);
                } else {
                    dialog = AlertDialogs.newInstanceWithMessageId(R.string.err_0002);
                }
                dialog.show(getFragmentManager(), "ErrorDialog");
            }

            @Override
            public void onMaintenance() {
                long time = computeElapsedMillis();
                failedAttempts++;
                AppAnalytics.logSignInFailedCounted("google", "onServerMaintenance", time, (long) failedAttempts);

                if (!isUiAvailable()) {
                    AppAnalytics.logCallbackError("LoginActivity", "onServerMaintenance");
                    return;
                }

                hideProgressView();
                AlertDialogs.newInstanceWithMessageId(R.string.err_0501).show(getFragmentManager(), "ErrorDialog");
            }

            @Override
            public void onSystemError(String error) {
                long time = computeElapsedMillis();
                AppAnalytics.logSignInFailedTimed("google", "onSystemError: " + error, time);

                if (!isUiAvailable()) {
                    AppAnalytics.logCallbackError("LoginActivity", "onSystemError");
                    return;
                }

                hideProgressView();
                AlertDialogs.newInstanceWithMessageId(R.string.err_0500).show(getFragmentManager(), "ErrorDialog");
            }
        }).execute(new VerifyGoogleOAuthTask.VerifyRequestParams(idToken, nonce, language));
    }

    /**
     * Empties both fields and unchecks remember without touching stored credentials or the
     * visibility toggle; used when the store asks for the fields to be reset.
     */
    private void resetFields() {
        setEmailText("");
        setPasswordText("");
        rememberPassword = false;
        binding.rememberCheckBox.setChecked(false);
    }

    private void setupReportLink() {
        binding.hintText.getPaint().setUnderlineText(true);
        binding.hintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReportEmail();
            }
        });
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to e-mail apps; the body is the
     * device description rendered from HTML, followed by padding. A banner click event is also
     * logged with the screen's smallest width in dp.
     */
    public void sendReportEmail() {

        DeviceInfo deviceInfo = new DeviceInfo(this);

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email) });
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(deviceInfo.describe(isMobileDataConnection())+"<br><br>&nbsp;&nbsp;"));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.hint)));

        AppAnalytics.logEvent("Banner", "Write to us", "" + ScreenInfo.getSmallestWidthDp(), 1);
    }

    private void setEmailText(String email) {
        binding.emailInput.setText(email);
    }

    private void setPasswordText(String password) {
        binding.passwordInput.setText(password);
    }

    /**
     * Syncs the checkbox, the local flag and the toggle in one step. setChecked does not fire the
     * click listener, so stored credentials are left untouched here.
     */
    private void applyRememberPassword(boolean remember) {
        binding.rememberCheckBox.setChecked(remember);
        rememberPassword = remember;
        setToggleVisible(!remember);
    }

    private void restoreCredentials() {
        String email;
        String password;
        if (rememberPassword) {
            email = authStore.getUsername();
            password = authStore.getPassword();
        } else {
            email = Strings.isNullOrEmpty(pendingEmail) ? "" : pendingEmail;
            if (!Strings.isNullOrEmpty(pendingEmail)) {
                pendingEmail = null;
            }
            password = "";
        }
        setEmailText(email);
        setPasswordText(password);
        setToggleVisible(!rememberPassword);
    }

    /**
     * Shows the installed versionName as an underlined link. If the package lookup fails, the
     * label keeps its layout text and gets no click handler.
     */
    private void setupVersionLabel() {
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        final String version = pInfo.versionName;
        binding.statusText.setText("" + version);
        binding.statusText.getPaint().setUnderlineText(true);

        binding.statusText.setOnClickListener(new View.OnClickListener() {
                                       public void onClick(View v) {
                                           if(hasNetwork()) {
                                               // Uses the stored language, or the device locale's
                                               // language when none is stored, maps it with
                                               // getLanguage and keeps only its first two
                                               // characters in the page address.
                                               String language = authStore.getLanguage().isEmpty() ? LocaleService.getInstance().getLocale().getLanguage() : authStore.getLanguage();
                                               logMessage("textViewBottomBanner " + language);
                                               language = getLanguage(language);
                                               Uri uri = Uri.parse("https://privacy-" + language.substring(0, 2) + ".sitebuilder.example");
                                               Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                               startActivity(intent);
                                       } else {
                                showToast(R.string.no_network_message);
                            }
        }
        });
    }

    /**
     * Rewrites a few codes before they are cut to two characters: "fil" becomes "tl", "iw" becomes
     * "he", "in" becomes "id", and "zh-CN" becomes "cn", which would otherwise become "zh". Other
     * codes pass through unchanged.
     */
    private String getLanguage(String language) {
        switch (language) {
            case "fil":
                language= "tl";
                break;
            case "iw":
                language = "he";
                break;
            case "in":
                language = "id";
                break;
            case "zh-CN":
                language = "cn";
                break;
        }
        return language;
    }

    private void showProgress() {
        binding.footerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Records "apple" as the OAuth flow provider before the request, then opens the returned URL
     * in a browser. The callbacks are posted to the UI thread, and the overlay is hidden in both
     * cases because nothing here waits for the browser outcome.
     */
    private void startAppleSignIn() {
        authStore.setOauthFlowProvider("apple");
        new ValidationGetTask(this, new ValidationGetTask.Callback() {
            @Override
            public void onSuccess(final String url) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressView();
                        BrowserLauncher.INSTANCE.openUrl(LoginActivity.this, url);
                    }
                });
            }
            @Override
            public void onError(String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressView();
                        // A null or empty error text falls back to the generic server error
                        // string.
                        String msg = (error != null && !error.isEmpty()) ? error : getString(R.string.err_0500);
                        AlertDialogs.newInstanceWithMessage(msg).show(getFragmentManager(), "ErrorDialog");
                    }
                });
            }
        }).execute();
    }

    /**
     * The store hands out the pending OAuth error through a consume call, and a dialog appears
     * only when that text is non-empty.
     */
    private void showOAuthError() {
        String error = authStore.consumeOauthLoginError();
        if (error != null && !error.isEmpty()) {
            AlertDialogs.newInstanceWithMessage(error).show(getFragmentManager(), "OAuthLoginErrorDialog");
        }
    }

    /**
     * Used both by the button and by the silent auto login; a successful SDK login always goes on
     * to backend verification, with or without a nonce.
     */
    private void startFacebookSignIn() {
        facebookHelper.signIn(new FacebookSignInHelper.SignInCallback() {
            @Override
            public void onSuccess(String token, String nonce) {
                logMessage("Facebook Sign-In successful (nonce=" + (nonce != null ? "present" : "absent/accessToken") + "), verifying with backend");
                loginWithFacebookOAuth(token, nonce);
            }
            @Override
            public void onError(String error) {
                logMessage("Facebook Sign-In error: " + error);
                // When the error means the e-mail was denied or a different user answered, an
                // existing unexpired access token is sent to the backend without a nonce instead
                // of showing an error. In that case the overlay stays up until the verify
                // callbacks hide it.
                if (FacebookSignInHelper.isDenyEmailOrDifferentUser(error)) {
                    AccessToken token = AccessToken.getCurrentAccessToken();
                    if (token != null && !token.isExpired()) {
                        loginWithFacebookOAuth(token.getToken(), null);
                        return;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressView();
                        if (error != null) {
                            // A denied e-mail or different user gets its own message;
                            // anything else is shown verbatim.
                            DialogFragment alertDialog =
                                FacebookSignInHelper.isDenyEmailOrDifferentUser(error)
                                    ? AlertDialogs.newInstanceWithMessageId(R.string.err_facebook_deny_msg)
                                    : AlertDialogs.newInstanceWithMessage(error);
                            alertDialog.show(getFragmentManager(), "ErrorDialog");
                        }
                    }
                });
            }
        });
    }

    /**
     * Requires API 26 or later. While the Google flag is set, both fields are marked unimportant
     * for autofill; on API 27 or later the autofill service is also told that the fields are
     * hidden, or shown when the flag is clear.
     */
    private void updateAutofillHints() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        int importance = authStore.isGoogleLoginEnabled()
            ? View.IMPORTANT_FOR_AUTOFILL_NO
            : View.IMPORTANT_FOR_AUTOFILL_YES;
        binding.emailInput.setImportantForAutofill(importance);
        binding.passwordInput.setImportantForAutofill(importance);

        // Notify the autofill service of the views' visibility
        AutofillManager autofillManager = getSystemService(AutofillManager.class);
        if (autofillManager != null && autofillManager.isEnabled()) {
            boolean shouldAutofill = !authStore.isGoogleLoginEnabled();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // Notify autofill service that views should/should not be processed
                autofillManager.notifyViewVisibilityChanged(
                    binding.emailInput,
                    shouldAutofill
                );
                autofillManager.notifyViewVisibilityChanged(
                    binding.passwordInput,
                    shouldAutofill
                );
            }
            logMessage("Autofill views visibility: " + (shouldAutofill ? "visible" : "invisible"));
        }

        logMessage("Autofill settings updated: " + (authStore.isGoogleLoginEnabled() ? "disabled" : "enabled"));
    }

    /**
     * Tries only accounts that are already authorized, and every failure just hides the overlay
     * without a dialog, so a silent attempt never interrupts the user.
     */
    private void tryAutoLoginWithGoogle() {
        if (googleHelper == null) {
            logMessage("GoogleSignInHelper not initialized, skipping auto login");
            return;
        }

        showProgress();
        recordRequestTime();

        googleHelper.signInWithAuthorizedAccounts(new GoogleSignInHelper.SignInCallback() {
            @Override
            public void onSuccess(String email, String idToken, String nonce) {
                logMessage("Auto login with Google successful for: " + email);
                loginWithGoogleOAuth(idToken, nonce, authStore.getLanguage());
            }

            @Override
            public void onError(String error) {
                logMessage("Auto login with Google failed: " + error);
                hideProgressView();
            }

            @Override
            public void onNotConfigured() {
                logMessage("Auto login with Google configuration error");
                hideProgressView();
            }
        });
    }

    /**
     * Shares startFacebookSignIn with the button path, so a failed silent attempt can still show
     * an error dialog.
     */
    private void tryAutoLoginWithFacebook() {
        if (facebookHelper == null) {
            logMessage("FacebookSignInHelper not initialized, skipping auto login");
            return;
        }

        showProgress();
        recordRequestTime();
        startFacebookSignIn();
    }

    /**
     * Looks for a PHPSESSID cookie on the server host. Apple sign-in starts only when that cookie
     * is missing; when it is present, or the host cannot be parsed and so no cookie is found, the
     * behaviour differs accordingly, and with a cookie present nothing else runs here.
     */
    private void tryAutoLoginWithApple() {
        CookieManager cookieManager = CookieManager.getInstance();
        String serverHost = null;
        try {
            serverHost = Uri.parse(getString(R.string.server_url)).getHost();
        } catch (Exception e) {
            logMessage("tryAutoLoginWithApple: failed to parse server URL");
        }
        String cookies = serverHost != null ? cookieManager.getCookie(serverHost) : null;
        boolean hasCookie = cookies != null && cookies.contains("PHPSESSID");
        logMessage("tryAutoLoginWithApple: hasCookie=" + hasCookie + " cookies=" + cookies);
        if (!hasCookie) {
            logMessage("No Apple session cookie found, triggering Apple sign-in automatically");
            showProgress();
            recordRequestTime();
            startAppleSignIn();
        }
    }

    /**
     * Verifies a Facebook token with the backend. A null nonce selects the token-only request
     * parameters, which the access-token fallback in startFacebookSignIn relies on. Success sets
     * the Facebook flag, which drives later silent logins, and leaves the form fields as they are.
     */
    private void loginWithFacebookOAuth(String token, String nonce) {
        new VerifyFacebookOAuthTask(this, new VerifyFacebookOAuthTask.VerifyCallback() {
            @Override
            public void onSuccess(final String loginUrl) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard();
                        CookieSyncManager.getInstance().startSync();
                        authStore.incrementLoginCount();
                        if (authStore.getLoginCount() == 2) {
                            AppAnalytics.logSecondLogin("login");
                        }
                        authStore.setFacebookLoginEnabled(true);

                        logMessage("onValidCredential (Facebook OAuth): " + loginUrl);
                        if (V2Activity.isEditorUrl(loginUrl)) {
                            Intent intent = new Intent(LoginActivity.this, V2Activity.class);
                            intent.putExtra("loginUrl", loginUrl);
                            startActivity(intent);
                        }
                    }
                });
                AppAnalytics.logLogin("Facebook OAuth", computeElapsedMillis());
            }

            @Override
            public void onInvalid(String error, String errorDetails) {
                long time = computeElapsedMillis();
                // Passes null for the attempt count, so Facebook failures are not counted in
                // failedAttempts.
                AppAnalytics.logSignInFailedDetailed("facebook", "onInvalidCredential", time, null, errorDetails);

                if (!isUiAvailable()) {
                    AppAnalytics.logCallbackError("LoginActivity", "onInvalidCredential");
                    return;
                }

                hideProgressView();

                DialogFragment dialog;
                if (error != null && !error.trim().isEmpty()) {
                    Log.i(TAG, "Facebook OAuth error message: " + error);
                    dialog = AlertDialogs.newInstanceWithMessage(error.trim())
                            .setLinkify(true);
                    dialog.setCancelable(true);
                } else {
                    dialog = AlertDialogs.newInstanceWithMessageId(R.string.err_0002);
                }
                dialog.show(getFragmentManager(), "ErrorDialog");
            }

            @Override
            public void onMaintenance() {
                long time = computeElapsedMillis();
                AppAnalytics.logSignInFailedTimed("facebook", "onServerMaintenance", time);

                if (!isUiAvailable()) {
                    AppAnalytics.logCallbackError("LoginActivity", "onServerMaintenance");
                    return;
                }

                hideProgressView();
                AlertDialogs.newInstanceWithMessageId(R.string.err_0501).show(getFragmentManager(), "ErrorDialog");
            }

            @Override
            public void onSystemError(String error) {
                long time = computeElapsedMillis();
                AppAnalytics.logSignInFailedTimed("facebook", "onSystemError: " + error, time);

                if (!isUiAvailable()) {
                    AppAnalytics.logCallbackError("LoginActivity", "onSystemError");
                    return;
                }

                hideProgressView();
                AlertDialogs.newInstanceWithMessageId(R.string.err_0500).show(getFragmentManager(), "ErrorDialog");
            }
        }).execute(nonce != null
            ? new VerifyFacebookOAuthTask.VerifyRequestParams(token, nonce)
            : new VerifyFacebookOAuthTask.VerifyRequestParams(token));
    }

    /**
     * The visibility toggle is shown only while credentials are not remembered; callers pass the
     * inverse of rememberPassword.
     */
    private void setToggleVisible(boolean visible) {
        binding.passwordVisibility.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Whether credentials should be saved after a successful password login; kept in step with the
     * checkbox by applyRememberPassword and the click handler.
     */
    private boolean rememberPassword;
    /**
     * True while the e-mail/password form is shown instead of the provider buttons; the expand and
     * collapse methods read and set it before animating.
     */
    private boolean extraFieldsExpanded = false;

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back when the activity is
     * recreated.
     */
    private static final String KeyRememberPass = "rememberPass";
    private static final String KeyWaitingPane = "waitingPane";
    private static final String KeyIsExpanded = "isExpanded";

    private void logMessage(String message) {
    }

}
