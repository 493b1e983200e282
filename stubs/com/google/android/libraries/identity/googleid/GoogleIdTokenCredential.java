// Stand-in for com.google.android.libraries.identity.googleid.GoogleIdTokenCredential (Sign in
// with Google): the account id (e-mail) and ID token read from a returned credential's data.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public final class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String BUNDLE_KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID";
    public static final String BUNDLE_KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

    public static final Companion Companion = new Companion();

    private final String id;
    private final String idToken;

    private GoogleIdTokenCredential(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public static final class Companion {
        private Companion() { }

        public GoogleIdTokenCredential createFrom(Bundle data) throws GoogleIdTokenParsingException {
            String id = data.getString(BUNDLE_KEY_ID);
            String idToken = data.getString(BUNDLE_KEY_ID_TOKEN);
            if (id == null || idToken == null) {
                throw new GoogleIdTokenParsingException(new IllegalArgumentException("not a Google ID token credential"));
            }
            return new GoogleIdTokenCredential(id, idToken);
        }
    }
}
