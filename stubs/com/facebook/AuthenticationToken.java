// Stand-in for com.facebook.AuthenticationToken (Facebook Login, OIDC): the ID token of a login
// with the "openid" permission, signed for the stand-in backend (issuer "facebook").
package com.facebook;

public final class AuthenticationToken {
    private final String token;

    public AuthenticationToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
