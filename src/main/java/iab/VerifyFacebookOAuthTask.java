/*
 * Sends a Facebook token as a JSON POST to a verification URL and reports a login URL or an error
 * to a VerifyCallback. encodeBody builds the body with buildJsonBody. setHeaders fetches the
 * parameters with getRequestBody and calls buildJsonBody again to size Content-Length; it also
 * sets the method, an optional language cookie and a User-Agent carrying app details.
 * parseResponse copies the URL, or the error reason and detail, from OAuthTokenResponse into
 * fields. onPostExecute passes the status to dispatchResult, which reads those fields to pick one
 * callback.
 */
package iab;

import com.zenvavio.android.R;
import android.app.Activity;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.DeviceInfo;

public class VerifyFacebookOAuthTask extends HttpPostRequestTask {
    /**
     * Kept for building DeviceInfo in setHeaders; a null activity skips the User-Agent header.
     */
    private Activity activity;
    private VerifyCallback callback;
    private String loginUrl = "";
    /**
     * These remain null until an INVALID reply is parsed, and then hold whatever the parser
     * returned.
     */
    private String errorReason = null;
    private String errorDetail = null;

    public VerifyFacebookOAuthTask(Activity activity, VerifyCallback callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected String encodeBody(Object body) {
        return buildJsonBody((VerifyRequestParams)body);
    }

    @Override
    protected String getUrl() {
        // Unlike the form-based tasks, the full URL comes from a single resource with no server
        // prefix.
        return this.getResources().getString(R.string.verify_facebook_url);
    }

    @Override
    protected HttpPostRequestTask.ResponseStatus parseResponse(String response, HttpURLConnection connection) throws JSONException {
        Log.i("VerifyFacebookOAuthReq", "manageResponse received");
        OAuthTokenResponse parser = new OAuthTokenResponse(response);
        if (parser.getStatus() == HttpPostRequestTask.ResponseStatus.VALID) {
            this.loginUrl = parser.getUrl();
        } else if (parser.getStatus() == HttpPostRequestTask.ResponseStatus.INVALID) {
            this.errorReason = parser.getErrorReason();
            this.errorDetail = parser.getErrorDetail();
        } else if (parser.getStatus() == HttpPostRequestTask.ResponseStatus.SYSTEM_ERROR) {
            setErrorMessage(this.getResources().getString(R.string.error_server_error));
        }
        return parser.getStatus();
    }

    @Override
    protected void setHeaders(HttpURLConnection connection) {
        // Set before the try, so it remains even if a later step throws.
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

        try {
            connection.setRequestMethod("POST");
            // A null body skips Content-Length and the cookie; a body of another type throws
            // ClassCastException, which the last catch logs.
            VerifyRequestParams requestParams = (VerifyRequestParams) getRequestBody();
            if (requestParams != null) {
                String jsonString = buildJsonBody(requestParams);
                // Counts UTF-8 bytes, not characters, so each "é" in the JSON adds two.
                connection.setRequestProperty("Content-Length", "" + jsonString.getBytes("UTF-8").length);
                Log.i("VerifyFacebookOAuthReq", "getHttpRequestParams built");
                if (requestParams.language != null && !requestParams.language.isEmpty()) {
                    // Lowercasing lets "IN" and "IW" match as well; codes such as "pt" or "en-us"
                    // pass unchanged. The body's "lang" field keeps the original value, so "in"
                    // goes there while the cookie says "id".
                    String reqLang = requestParams.language.toLowerCase();
                    // Map legacy Java language codes to their current ISO codes
                    switch (reqLang) {
                        case "in":
                            reqLang = "id";
                            break;
                        case "iw":
                            reqLang = "he";
                            break;
                    }

                    // setRequestProperty replaces any Cookie value already set on this connection.
                    connection.setRequestProperty("Cookie", "language=" + reqLang);
                    Log.i("VerifyFacebookOAuthReq", "Setting language cookie: language=" + reqLang);
                }
            }

            if (this.activity != null) {
                DeviceInfo deviceInfo = new DeviceInfo(this.activity);
                // The http.agent value and the app info are joined with no separator; if the
                // property is unset, concatenation writes "null" first.
                connection.setRequestProperty("User-Agent", System.getProperty("http.agent") + deviceInfo.getAppInfo());
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("VerifyFacebookOAuthReq", "UnsupportedEncodingException", e);
        } catch (ProtocolException e) {
            Log.e("VerifyFacebookOAuthReq", "ProtocolException", e);
        } catch (Exception e) {
            Log.e("VerifyFacebookOAuthReq", "Exception in setHeaders", e);
        }

    }

    protected String buildJsonBody(VerifyRequestParams params) {
        try {
            JSONObject json = new JSONObject();
            // Android's JSONObject.put with a null value removes the key, so a null token leaves
            // no "token" field.
            json.put("token", params.token);
            if (params.nonce != null) {
                json.put("nonce", params.nonce);
            }

            if (params.language != null) {
                json.put("lang", params.language);
            }

            if (params.type != null) {
                json.put("type", params.type);
            }

            if (params.uid != null) {
                json.put("uid", params.uid);
            }

            // The button type and return URL go to UrlHelper.addButtonFields, which works on the
            // same object before it is serialised.
            UrlHelper.addButtonFields(json, params.btnType, params.returnUrl);
            return json.toString();
        } catch (JSONException e) {
            Log.e("VerifyFacebookOAuthReq", "JSONException while creating request", e);
            // On failure this returns "{}" instead of null, so both callers still get JSON text.
            return "{}";
        }
    }

    protected void dispatchResult(HttpPostRequestTask.ResponseStatus response) {
        switch (response) {
            case VALID:
                this.callback.onSuccess(this.loginUrl);
                break;
            case INVALID:
                this.callback.onInvalid(this.errorReason, this.errorDetail);
                break;
            case MAINTENANCE:
                this.callback.onMaintenance();
                break;
            case SYSTEM_ERROR:
                // The message set in parseResponse, or by a failed request, is forwarded.
                this.callback.onSystemError(getErrorMessage());
        }

    }

    @Override
    protected void onPostExecute(Object response) {
        this.dispatchResult((ResponseStatus) response);
    }


    /**
     * Fields are final; the shorter constructors chain to the full one with nulls, so (token)
     * leaves all else null and (token, nonce) leaves language onward null.
     */
    public static class VerifyRequestParams {
        private final String token;
        private final String nonce;
        private final String language;
        private final String type;
        private final String uid;
        private final String btnType;
        private final String returnUrl;

        public VerifyRequestParams(String token) {
            this(token, null, null, null, null, null, null);
        }

        public VerifyRequestParams(String token, String nonce) {
            this(token, nonce, null, null, null, null, null);
        }

        public VerifyRequestParams(String token, String nonce, String language, String type, String uid, String btnType, String returnUrl) {
            this.token = token;
            this.nonce = nonce;
            this.language = language;
            this.type = type;
            this.uid = uid;
            this.btnType = btnType;
            this.returnUrl = returnUrl;
        }
    }

    public interface VerifyCallback {
        void onSuccess(String loginUrl);

        void onInvalid(String errorReason, String errorDetail);

        void onMaintenance();

        void onSystemError(String message);
    }
}
