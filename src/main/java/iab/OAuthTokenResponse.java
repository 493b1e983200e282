package iab;

import org.json.JSONException;
import org.json.JSONObject;

import iab.HttpPostRequestTask.ResponseStatus;

/**
 * Reply of the OAuth verify and link requests, read as OAuthUrlResponse reads it:
 * {"result":"ok","data":{"url":..}} is VALID with the URL to open, any other result is INVALID
 * with "reason" and "detail", a body starting with "<!" is MAINTENANCE, anything else
 * SYSTEM_ERROR.
 */
public class OAuthTokenResponse extends OAuthUrlResponse {
    /**
     * Empty unless the reply is INVALID; then it holds "detail", or "" when the reply has none.
     */
    private String errorDetail = "";

    public OAuthTokenResponse(String response) {
        super(response);
        // The body is parsed a second time here, and only for INVALID replies.
        if (getStatus() == ResponseStatus.INVALID) {
            try {
                errorDetail = new JSONObject(response).optString("detail");
            } catch (JSONException e) {
                // INVALID is only set on a parsed JSON reply.
            }
        }
    }

    public String getErrorReason() {
        return getError();
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
