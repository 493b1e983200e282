// Stand-in for androidx.credentials.CredentialManager with the Google ID provider behind it
// (Credential Manager + Sign in with Google). The device holds no Google account until a test or a
// try adds one with addAccount(email). A request picks the first account (all accounts, or only the
// ones already authorized for this server client id when filterByAuthorizedAccounts is set), marks
// it authorized, and returns a Google ID token signed for the stand-in backend
// (stubserver.StandInTokens, issuer "google") carrying the e-mail, the request's nonce and the
// server client id; with no account it fails with NoCredentialException.
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import stubserver.StandInTokens;

public final class CredentialManager {

    public static final Companion Companion = new Companion();

    private static final List<String> accounts = new ArrayList<>();
    /** "serverClientId email" pairs that signed in before. */
    private static final Set<String> authorized = new HashSet<>();

    public static final class Companion {
        private Companion() { }

        /**
         * The context is ignored here.
         */
        public CredentialManager create(Context context) {
            return new CredentialManager();
        }
    }

    private CredentialManager() { }

    /** Adds a Google account to the device (tests and tries). */
    public static synchronized void addAccount(String email) {
        if (!accounts.contains(email)) {
            accounts.add(email);
        }
    }

    /** Removes every Google account and authorization from the device. */
    public static synchronized void clearAccounts() {
        accounts.clear();
        authorized.clear();
    }

    private static synchronized String pickAccount(GetGoogleIdOption option) {
        for (String email : accounts) {
            String key = option.getServerClientId() + " " + email;
            if (!option.getFilterByAuthorizedAccounts() || authorized.contains(key)) {
                authorized.add(key);
                return email;
            }
        }
        return null;
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // The cancellation signal is ignored here, while the library stops a cancelled request. No
        // account chooser is shown either.
        executor.execute(() -> {
            for (CredentialOption option : request.getCredentialOptions()) {
                if (!(option instanceof GetGoogleIdOption)) {
                    continue;
                }
                GetGoogleIdOption googleOption = (GetGoogleIdOption) option;
                String email = pickAccount(googleOption);
                if (email == null) {
                    continue;
                }
                Map<String, String> claims = new LinkedHashMap<>();
                claims.put("email", email);
                claims.put("aud", googleOption.getServerClientId());
                if (googleOption.getNonce() != null) {
                    claims.put("nonce", googleOption.getNonce());
                }
                Bundle data = new Bundle();
                data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID, email);
                data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, StandInTokens.sign("google", claims));
                callback.onResult(new GetCredentialResponse(
                        new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)));
                return;
            }
            callback.onError(new NoCredentialException("No credentials available"));
        });
    }
}
