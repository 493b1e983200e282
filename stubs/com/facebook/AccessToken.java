// Stand-in for com.facebook.AccessToken (Facebook Login): the signed-in user's access token, kept
// as the current token by the stand-in LoginManager. Tokens are signed for the stand-in backend
// (stubserver.StandInTokens, issuer "facebook-access").
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final long expiresAtMillis;

    public AccessToken(String token, String userId, long expiresAtMillis) {
        this.token = token;
        this.userId = userId;
        this.expiresAtMillis = expiresAtMillis;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * This only keeps the token in memory; the SDK also caches it on disk.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }
}
