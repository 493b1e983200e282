// Stand-in for com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
// (Sign in with Google): the credential data is not a Google ID token.
package com.google.android.libraries.identity.googleid;

public final class GoogleIdTokenParsingException extends Exception {
    public GoogleIdTokenParsingException(Throwable cause) {
        super(cause);
    }
}
