// Stand-in for androidx.credentials (Credential Manager): the request was interrupted.
package androidx.credentials.exceptions;

public final class GetCredentialInterruptedException extends GetCredentialException {
    public GetCredentialInterruptedException(CharSequence errorMessage) {
        super("android.credentials.GetCredentialException.TYPE_INTERRUPTED", errorMessage);
    }
}
