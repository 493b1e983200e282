package iab;

import android.util.Log;

import org.json.JSONObject;

import iab.HttpPostRequestTask.ResponseStatus;

/**
 * Reply of the OAuth verify and link requests, in the shape OAuthUrlResponse reads:
 * {"result":"ok","data":{"url":..}} is VALID with the URL to open, any other result is INVALID
 * with "reason" and "detail", a body starting with "<!" is MAINTENANCE, anything else
 * SYSTEM_ERROR.
 */
public class OAuthTokenResponse {
    private ResponseStatus status = ResponseStatus.SYSTEM_ERROR;
    private String accessToken = "";
    private String errorReason = "";
    private String errorDetail = "";

    public OAuthTokenResponse(String response) {
        if (response != null && response.length() > 1) {
            if (response.startsWith("<!")) {
                status = ResponseStatus.MAINTENANCE;
            } else if (response.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("result").equals("ok")) {
                        JSONObject jsonData = json.optJSONObject("data");
                        // "ok" without data.url stays SYSTEM_ERROR.
                        if (jsonData != null && jsonData.has("url")) {
                            accessToken = jsonData.getString("url");
                            status = ResponseStatus.VALID;
                        }
                    } else {
                        errorReason = json.optString("reason");
                        errorDetail = json.optString("detail");
                        status = ResponseStatus.INVALID;
                    }
                } catch (Exception e) {
                    Log.e("OAuthTokenResponse", "JSON parse error: " + e.getMessage());
                }
            } else {
                Log.e("OAuthTokenResponse", "Unexpected response: " + response);
            }
        }
    }

    public ResponseStatus getStatus() {
        return status;
    }

    /**
     * The URL the server hands back for the signed-in user.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
