package com.zenvavio.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenvavio.android.R;
import com.zenvavio.android.app.workspace.v2.V2Activity;

import app.core.AppPreferences;
import app.support.AppAnalytics;
import iab.OAuthUrlTask;

/**
 * Started by Android with an inbound URI: the browser's return from an OAuth sign-in, or a link to
 * the editor. UriRouter classifies it; a sign-in that succeeded opens the workspace, one that was
 * cancelled or failed leaves its error where it began and goes back there.
 */
public class DeepLinkActivity extends BaseActivity implements UriRouter.UriCallback, OAuthUrlTask.OAuthUrlCallback {

    private AppPreferences authStore;
    private String provider;
    private String flowType;
    private long elapsed;
    private boolean newUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authStore = AppPreferences.getInstance();
        Uri uri = getIntent().getData();
        // Without a URI the stored flow is left in place, and provider and flowType stay null.
        if (uri != null) {
            // The sign-in that opened the browser is consumed once, whatever its outcome.
            provider = authStore.consumeOauthFlowProvider();
            flowType = authStore.consumeOauthFlowType();
            elapsed = authStore.consumeOauthFlowStartedAt();
            // Read from the URI before dispatch, so it is ready for the analytics call in
            // onSuccess.
            newUser = UriRouter.isNewType(uri);
        }
        // Dispatch runs even with a null URI; the router's callback decides which screen opens.
        new UriRouter().dispatch(uri, this);
    }

    @Override
    public void onNoUri() {
        openLoginScreen();
    }

    @Override
    public void onCancelled(Uri oauthResultUri) {
        returnWithError(getString(R.string.oauth_cancelled));
    }

    @Override
    public void onFailed(Uri oauthResultUri) {
        returnWithError(getString(R.string.err_0500));
    }

    @Override
    public void onSuccessUri(Uri uri, String parsedUrl) {
        String code = uri.getQueryParameter("code");
        String state = uri.getQueryParameter("state");
        // An OAuth completion carries code and state, which the server exchanges for the editor URL.
        if (code != null && state != null) {
            // The exchange is asynchronous; its outcome arrives through the OAuthUrlCallback
            // methods such as onSuccess and onInvalid.
            new OAuthUrlTask(this).execute(new OAuthUrlTask.UrlRequestParams(code, state));
        } else {
            // A link without both code and state is taken as the final URL as it stands.
            onSuccess(parsedUrl);
        }
    }

    @Override
    public void onInvalidEditorUrl(Uri uri, String parsedUrl) {
        openLoginScreen();
    }

    @Override
    public void onSuccess(String url) {
        if ("apple".equals(provider)) {
            authStore.setAppleLoginEnabled(true);
        }
        // Provider is set only when a stored sign-in was consumed, so plain editor links log no
        // sign-in.
        if (provider != null) {
            AppAnalytics.logOAuthLogin(provider, newUser, elapsed);
        }
        // Analytics are logged first, so a sign-in that ends on the login screen is still counted.
        if (!V2Activity.isEditorUrl(url)) {
            openLoginScreen();
            return;
        }
        Intent intent = new Intent(this, V2Activity.class);
        intent.putExtra("loginUrl", url);
        startActivity(intent);
        finish();
    }

    @Override
    public void onInvalid(String reason) {
        // An empty reason is replaced by the generic err_0500 text.
        returnWithError(reason.isEmpty() ? getString(R.string.err_0500) : reason);
    }

    @Override
    public void onMaintenance() {
        returnWithError(getString(R.string.err_0501));
    }

    @Override
    public void onSystemError(String message) {
        returnWithError(message);
    }

    /** The login screen shows the error when no flow type was stored; the page when one was. */
    private void returnWithError(String error) {
        if (flowType == null) {
            authStore.setOauthLoginErrorPending(error);
            openLoginScreen();
            return;
        }
        // Stored for the workspace page to show once it is in front again.
        authStore.setOauthWebErrorPending(error);
        // Brings the workspace that started the sign-in back over the browser.
        startActivity(new Intent(this, V2Activity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    private void openLoginScreen() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
