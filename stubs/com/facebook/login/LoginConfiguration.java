// Stand-in for com.facebook.login.LoginConfiguration (Facebook Login): the permissions and the
// OIDC nonce of a login.
package com.facebook.login;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class LoginConfiguration {
    private final List<String> permissions;
    private final String nonce;

    public LoginConfiguration(Collection<String> permissions, String nonce) {
        this.permissions = Collections.unmodifiableList(new ArrayList<>(permissions));
        this.nonce = nonce;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public String getNonce() {
        return nonce;
    }
}
