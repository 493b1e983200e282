/*
 * Turns the login server's reply text into a ServerResponse state and, when VALID, the user's URL;
 * the constructor does all the parsing and the getters only read its result.
 */
package com.zenvavio.android.http;

import android.util.Log;

import org.json.JSONObject;

import com.zenvavio.android.http.HttpPostRequestTask.ServerResponse;

/**
 * Reply of the login request, in the shape iab.OAuthUrlResponse reads:
 * {"result":"ok","data":{"url":..}} is VALID with the user's URL, any other result INVALID, a body
 * starting with "<!" MAINTENANCE, anything else SYSTEM_ERROR.
 */
public class LoginResponse {
    /**
     * Kept on every unmatched path: null, empty or one-character text, a body that is neither
     * maintenance nor JSON, or JSON that fails to parse.
     */
    private ServerResponse serverResponse = ServerResponse.SYSTEM_ERROR;
    /**
     * Stays empty unless the reply is VALID.
     */
    private String userUrl = "";

    public LoginResponse(String response) {
        if (response != null && response.length() > 1) {
            if (response.startsWith(HttpPostRequestTask.SERVER_RESPONSE_CODE_MAINTENANCE)) {
                serverResponse = ServerResponse.MAINTENANCE;
            } else if (response.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(response);
                    // getString throws when "result" is missing, so {"data":{}} lands in the catch
                    // and stays SYSTEM_ERROR, while {"result":"ng"} becomes INVALID.
                    if (json.getString("result").equals("ok")) {
                        JSONObject jsonData = json.optJSONObject("data");
                        // "ok" without data.url stays SYSTEM_ERROR.
                        if (jsonData != null && jsonData.has("url")) {
                            userUrl = jsonData.getString("url");
                            serverResponse = ServerResponse.VALID;
                        }
                    } else {
                        serverResponse = ServerResponse.INVALID;
                    }
                } catch (Exception e) {
                    Log.e("LoginResponse", "JSON parse error: " + e.getMessage());
                }
            } else {
                Log.e("LoginResponse", "Unexpected response: " + response);
            }
        }
    }

    public ServerResponse getServerResponse() {
        return serverResponse;
    }

    public String getUserUrl() {
        return userUrl;
    }
}
