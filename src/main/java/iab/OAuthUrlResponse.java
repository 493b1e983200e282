/*
 * Classifies a raw server reply as a ResponseStatus and keeps a URL or error reason for the
 * getters. The status starts as SYSTEM_ERROR and changes only when a branch completes, so null,
 * one-character, unrecognised or unparsable replies all end as SYSTEM_ERROR.
 */
package iab;

import android.util.Log;

import org.json.JSONObject;

import iab.HttpPostRequestTask.ResponseStatus;

public class OAuthUrlResponse {
    private ResponseStatus status = ResponseStatus.SYSTEM_ERROR;
    private String url = "";
    private String error = "";

    public OAuthUrlResponse(String response) {
        if (response != null && response.length() > 1) {
            // A reply starting "<!", as an HTML document does, counts as maintenance.
            if (response.startsWith("<!")) {
                status = ResponseStatus.MAINTENANCE;
            } else if (response.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject jsonData;
                    // A missing "result" key makes getString throw; the catch logs it and
                    // SYSTEM_ERROR stays.
                    if (json.getString("result").equals("ok")) {
                        // {"result":"ok","data":{"url":"u"}} gives VALID with url "u"; "ok"
                        // without data.url stays SYSTEM_ERROR.
                        if (json.has("data")) {
                            jsonData = json.getJSONObject("data");
                            if (jsonData.has("url")) {
                                url = jsonData.getString("url");
                                status = ResponseStatus.VALID;
                            }
                        }
                    } else {
                        if (json.has("reason")) {
                            // toString accepts a reason of any JSON type, such as a number.
                            error = json.get("reason").toString();
                            Log.e("OAuthUrlResponse", "Error: " + this.error);
                        }

                        status = ResponseStatus.INVALID;
                    }
                } catch (Exception e) {
                    Log.e("OAuthUrlResponse", "JSON parse error: " + e.getMessage());
                }
            } else {
                Log.e("OAuthUrlResponse", "Unexpected response: " + response);
            }
        }
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public String getUrl() {
        return url;
    }
}
