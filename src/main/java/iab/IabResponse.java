package iab;

import android.util.Log;

import org.json.JSONObject;

import iab.HttpPostRequestTask.ResponseStatus;

/**
 * Reply of the purchase verification, in the shape OAuthUrlResponse reads: result "ok" is VALID,
 * any other result INVALID, a body starting with "<!" MAINTENANCE, anything else SYSTEM_ERROR.
 */
public class IabResponse {
    /**
     * Stays SYSTEM_ERROR for null, a one-character body, a body starting with neither "<!" nor
     * "{", and JSON that fails to parse or lacks "result".
     */
    private ResponseStatus status = ResponseStatus.SYSTEM_ERROR;

    public IabResponse(String response) {
        if (response != null && response.length() > 1) {
            if (response.startsWith("<!")) {
                status = ResponseStatus.MAINTENANCE;
            } else if (response.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(response);
                    // getString throws when "result" is missing, so the assignment never runs and
                    // the catch leaves SYSTEM_ERROR in place.
                    status = json.getString("result").equals("ok") ? ResponseStatus.VALID : ResponseStatus.INVALID;
                    if (status == ResponseStatus.INVALID) {
                        Log.e("IabResponse", "Error: " + json.optString("reason"));
                    }
                } catch (Exception e) {
                    Log.e("IabResponse", "JSON parse error: " + e.getMessage());
                }
            } else {
                Log.e("IabResponse", "Unexpected response: " + response);
            }
        }
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
