package com.zenvavio.android.http;

import android.util.Log;

import org.json.JSONObject;

import com.zenvavio.android.http.HttpPostRequestTask.ServerResponse;

/**
 * Reply of the forgot-password request, in the shape iab.OAuthUrlResponse reads:
 * {"result":"ok","data":{"message":..}} is VALID with the text for the user, any other result
 * INVALID with its "reason", a body starting with "<!" MAINTENANCE, anything else SYSTEM_ERROR.
 */
public class ResetPasswordResponse {
    /**
     * Any path that does not set these leaves SYSTEM_ERROR and empty texts.
     */
    private ServerResponse serverResponse = ServerResponse.SYSTEM_ERROR;
    private String message = "";
    private String errorMessage = "";

    public ResetPasswordResponse(String response) {
        // Null, empty and one-character bodies stay SYSTEM_ERROR.
        if (response != null && response.length() > 1) {
            // Checked before any JSON parsing, so a page starting with the maintenance marker is
            // never parsed.
            if (response.startsWith(HttpPostRequestTask.SERVER_RESPONSE_CODE_MAINTENANCE)) {
                serverResponse = ServerResponse.MAINTENANCE;
            } else if (response.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing "result" key throws JSONException, which the catch below turns
                    // into SYSTEM_ERROR.
                    if (json.getString("result").equals("ok")) {
                        JSONObject jsonData = json.optJSONObject("data");
                        // "ok" without data.message stays SYSTEM_ERROR.
                        if (jsonData != null && jsonData.has("message")) {
                            message = jsonData.getString("message");
                            serverResponse = ServerResponse.VALID;
                        }
                    } else {
                        // optString gives "" when "reason" is absent, so the error message is
                        // never null.
                        errorMessage = json.optString("reason");
                        serverResponse = ServerResponse.INVALID;
                    }
                } catch (Exception e) {
                    // Malformed JSON also ends here and leaves SYSTEM_ERROR with empty texts.
                    Log.e("ResetPasswordResponse", "JSON parse error: " + e.getMessage());
                }
            } else {
                Log.e("ResetPasswordResponse", "Unexpected response: " + response);
            }
        }
    }

    public ServerResponse getServerResponse() {
        return serverResponse;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
