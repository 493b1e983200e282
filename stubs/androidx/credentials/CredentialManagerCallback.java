// Stand-in for androidx.credentials (Credential Manager): the result callback of an async call.
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
