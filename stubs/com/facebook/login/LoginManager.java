// Stand-in for com.facebook.login.LoginManager (Facebook Login). No Facebook account is signed in
// on the device until a test or a try adds one with addAccount(email). A login then signs in the
// first account: it makes it the current AccessToken (issuer "facebook-access") and, when the
// configuration asks for "openid" with a nonce, an AuthenticationToken (issuer "facebook") carrying
// the nonce, both signed for the stand-in backend (stubserver.StandInTokens). With no account the
// login fails; with a current token of another user it fails as the SDK does ("User logged in as
// different Facebook user."). The outcome reaches the registered callback on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AuthenticationToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.StandInTokens;

public final class LoginManager {

    private static final LoginManager instance = new LoginManager();
    private static final List<String> accounts = new ArrayList<>();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() { }

    public static LoginManager getInstance() {
        return instance;
    }

    /** Signs a Facebook account in on the device (tests and tries). */
    public static synchronized void addAccount(String email) {
        if (!accounts.contains(email)) {
            accounts.add(email);
        }
    }

    /** Signs every Facebook account out and drops the current access token. */
    public static synchronized void clearAccounts() {
        accounts.clear();
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * The callback manager is ignored here; the SDK delivers login results through it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * The activity is ignored and no login screen is shown. The account and current token are read
     * now, not when the posted task runs.
     */
    public void loginWithConfiguration(Activity activity, LoginConfiguration loginConfig) {
        final FacebookCallback<LoginResult> target = callback;
        final String email;
        synchronized (LoginManager.class) {
            email = accounts.isEmpty() ? null : accounts.get(0);
        }
        final AccessToken current = AccessToken.getCurrentAccessToken();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target == null) {
                return;
            }
            if (email == null) {
                target.onError(new FacebookException("No Facebook account is signed in on this device."));
                return;
            }
            if (current != null && !current.isExpired() && !email.equals(current.getUserId())) {
                target.onError(new FacebookException("User logged in as different Facebook user."));
                return;
            }
            Map<String, String> accessClaims = new LinkedHashMap<>();
            accessClaims.put("email", email);
            AccessToken accessToken = new AccessToken(StandInTokens.sign("facebook-access", accessClaims), email,
                    System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60));
            AccessToken.setCurrentAccessToken(accessToken);
            AuthenticationToken authenticationToken = null;
            if (loginConfig.getPermissions().contains("openid") && loginConfig.getNonce() != null) {
                Map<String, String> idClaims = new LinkedHashMap<>();
                idClaims.put("email", email);
                idClaims.put("nonce", loginConfig.getNonce());
                authenticationToken = new AuthenticationToken(StandInTokens.sign("facebook", idClaims));
            }
            target.onSuccess(new LoginResult(accessToken, authenticationToken));
        });
    }
}
