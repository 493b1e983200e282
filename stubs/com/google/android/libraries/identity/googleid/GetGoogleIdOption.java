// Stand-in for com.google.android.libraries.identity.googleid.GetGoogleIdOption (Sign in with
// Google): the request for a Google ID token, answered by the stand-in CredentialManager.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetGoogleIdOption extends CredentialOption {
    private final boolean filterByAuthorizedAccounts;
    private final String serverClientId;
    private final String nonce;

    private GetGoogleIdOption(boolean filterByAuthorizedAccounts, String serverClientId, String nonce) {
        this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
        this.serverClientId = serverClientId;
        this.nonce = nonce;
    }

    public boolean getFilterByAuthorizedAccounts() {
        return filterByAuthorizedAccounts;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public String getNonce() {
        return nonce;
    }

    public static final class Builder {
        private boolean filterByAuthorizedAccounts = true;
        private String serverClientId;
        private String nonce;

        public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
            this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
            return this;
        }

        public Builder setServerClientId(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public GetGoogleIdOption build() {
            if (serverClientId == null || serverClientId.isEmpty()) {
                throw new IllegalArgumentException("serverClientId should not be empty");
            }
            return new GetGoogleIdOption(filterByAuthorizedAccounts, serverClientId, nonce);
        }
    }
}
