/*
 * Maps an incoming URI to one of six outcomes and calls the matching callback method. classify
 * decides from the status query parameter, the path, and whether the URI with its custom scheme
 * rewritten to https is an editor URL; dispatch turns that result into exactly one callback call,
 * passing the rewritten URL where needed. The static helpers are stateless string and URI checks.
 */
package com.zenvavio.android.app;

import android.net.Uri;

import com.zenvavio.android.app.workspace.v2.V2Activity;

/**
 * Classifies an inbound URI (link or OAuth completion) and dispatches it to a callback.
 */
public final class UriRouter {

    enum UriResult {
        NO_URI,
        CANCELLED,
        FAILED,
        OAUTH_RESULT_WITHOUT_STATUS,
        SUCCESS,
        INVALID_EDITOR_URL
    }

    interface UriCallback {
        void onNoUri();

        void onCancelled(Uri oauthResultUri);

        void onFailed(Uri oauthResultUri);

        void onSuccessUri(Uri uri, String parsedUrl);

        void onInvalidEditorUrl(Uri uri, String parsedUrl);
    }

    /**
     * Prepares text for a single-quoted script string: backslashes are doubled first so escapes
     * added afterwards are not doubled again, e.g. it's becomes it\'s; newlines and U+2028 become
     * escapes and carriage returns are dropped.
     */
    public static String escapeForScript(String dat) {
        return dat.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\u2028", "\\u2028").replace("\r", "");
    }

    static boolean isOauthResultUri(Uri uri) {
        String path = uri.getPath();
        if (path != null && path.contains("/oauth/result")) {
            return true;
        }
        return false;
    }

    static boolean isNewType(Uri uri) {
        String type = uri.getQueryParameter("type");
        return (type != null) && "new".equals(type.trim().toLowerCase());
    }

    /**
     * Trims, lowercases and treats blank as absent, e.g. " Cancelled " gives "cancelled" and "  "
     * gives null.
     */
    static String normalizeStatus(String status) {
        if (status == null) {
            return null;
        }
        String trimmed = status.trim();
        return trimmed.isEmpty() ? null : trimmed.toLowerCase();
    }

    static String toHttpsUrl(Uri uri) {
        return uri.toString().replace("simdif://", "https://");
    }

    /**
     * Pure decision tree. No Intents, No SharedPreferences, No Context.
     */
    UriResult classify(Uri uri) {
        if (uri == null) {
            return UriResult.NO_URI;
        }
        // Status is checked before the path, so an OAuth result URI carrying status=failed or
        // cancelled reports that status.
        String status = normalizeStatus(uri.getQueryParameter("status"));
        if ("cancelled".equals(status)) {
            return UriResult.CANCELLED;
        }
        if ("failed".equals(status)) {
            return UriResult.FAILED;
        }
        if (isOauthResultUri(uri)) {
            return UriResult.OAUTH_RESULT_WITHOUT_STATUS;
        }
        String parsedUrl = toHttpsUrl(uri);
        if (!V2Activity.isEditorUrl(parsedUrl)) {
            return UriResult.INVALID_EDITOR_URL;
        }
        return UriResult.SUCCESS;
    }

    /**
     * Fan-out over callback methods. Exactly one callback is invoked for a given input.
     */
    void dispatch(Uri uri, UriCallback callback) {
        UriResult result = classify(uri);

        switch (result) {
            case NO_URI:
                callback.onNoUri();
                break;
            case CANCELLED:
                callback.onCancelled(uri);
                break;
            case FAILED:
                callback.onFailed(uri);
                break;
            case OAUTH_RESULT_WITHOUT_STATUS:
                // An OAuth result with no recognised status is reported as a failure too.
                callback.onFailed(uri);
                break;
            case SUCCESS:
                String parsedUrl = toHttpsUrl(uri);
                callback.onSuccessUri(uri, parsedUrl);
                break;
            case INVALID_EDITOR_URL:
                callback.onInvalidEditorUrl(uri, toHttpsUrl(uri));
                break;
            // All six values have cases above, so this is reached only if a value is added without
            // one.
            default:
                throw new IllegalStateException("Unhandled branch: " + result);
        }
    }
}
