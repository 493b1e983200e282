/*
 * Sends a Google token as a JSON POST to a verification URL and reports a login URL or an error to
 * a VerifyCallback. buildJsonBody produces the body for encodeBody. setHeaders rebuilds the same
 * JSON from getRequestBody to set Content-Length, and adds the POST method, a language cookie and
 * a User-Agent with app details. parseResponse moves the URL or the error reason and detail from
 * OAuthTokenResponse into fields. onPostExecute routes the status through dispatchResult, which
 * reads those fields to choose one callback.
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

public class VerifyGoogleOAuthTask extends HttpPostRequestTask {
    /**
     * Needed only to create DeviceInfo for the User-Agent; when it is null, that header is not
     * set.
     */
    private Activity activity;
    private VerifyCallback callback;
    /**
     * Holds "" until a VALID reply is parsed; the error fields below stay null until an INVALID
     * one.
     */
    private String loginUrl = "";
    private String errorReason = null;
    private String errorDetail = null;

    public VerifyGoogleOAuthTask(Activity activity, VerifyCallback callback) {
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
        // The whole endpoint URL comes from one resource, with no server_url prefix.
        return this.getResources().getString(R.string.verify_google_url);
    }

    @Override
    protected ResponseStatus parseResponse(String response, HttpURLConnection connection) throws JSONException {
        Log.i("VerifyGoogleOAuthReq", "manageResponse received");
        OAuthTokenResponse parser = new OAuthTokenResponse(response);
        if (parser.getStatus() == ResponseStatus.VALID) {
            this.loginUrl = parser.getUrl();
        } else if (parser.getStatus() == ResponseStatus.INVALID) {
            this.errorReason = parser.getErrorReason();
            this.errorDetail = parser.getErrorDetail();
        } else if (parser.getStatus() == ResponseStatus.SYSTEM_ERROR) {
            this.setErrorMessage(this.getResources().getString(R.string.error_server_error));
        }

        return parser.getStatus();
    }

    @Override
    protected void setHeaders(HttpURLConnection connection) {
        // Placed outside the try so it is set whatever fails afterwards.
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

        try {
            connection.setRequestMethod("POST");
            // A null body leaves out Content-Length and the cookie; a body of the wrong type
            // throws ClassCastException, which the generic catch logs.
            VerifyRequestParams requestParams = (VerifyRequestParams) getRequestBody();
            if (requestParams != null) {
                String jsonString = buildJsonBody(requestParams);
                // Uses the UTF-8 byte length of the JSON, so a non-ASCII character such as "é"
                // counts as two.
                connection.setRequestProperty("Content-Length", "" + jsonString.getBytes("UTF-8").length);
                Log.i("VerifyGoogleOAuthReq", "getHttpRequestParams built");
                if (requestParams.language != null && !requestParams.language.isEmpty()) {
                    // After lowercasing, "IN" and "IW" also map to "id" and "he"; other codes, for
                    // example "fr" or "en-us", are sent as given. The JSON "lang" field still
                    // carries the unmapped value.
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

                    // setRequestProperty overwrites any earlier Cookie value on this connection.
                    connection.setRequestProperty("Cookie", "language=" + reqLang);
                    Log.i("VerifyGoogleOAuthReq", "Setting language cookie: language=" + reqLang);
                }
            }

            if (this.activity != null) {
                DeviceInfo deviceInfo = new DeviceInfo(this.activity);
                // No separator is added between the http.agent value and the app info; an unset
                // property appears as "null" through string concatenation.
                connection.setRequestProperty("User-Agent", System.getProperty("http.agent") + deviceInfo.getAppInfo());
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("VerifyGoogleOAuthReq", "UnsupportedEncodingException", e);
        } catch (ProtocolException e) {
            Log.e("VerifyGoogleOAuthReq", "ProtocolException", e);
        } catch (Exception e) {
            Log.e("VerifyGoogleOAuthReq", "Exception in setHeaders", e);
        }

    }

    protected String buildJsonBody(VerifyRequestParams params) {
        try {
            JSONObject json = new JSONObject();
            // Null optional fields are left out and token is always put.
            json.put("token", params.token);
            // Android's JSONObject.put removes the key when the value is null, so a null token
            // also yields no "token" field.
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

            // The button type and return URL are passed to UrlHelper.addButtonFields together with
            // this object before toString runs.
            UrlHelper.addButtonFields(json, params.btnType, params.returnUrl);
            return json.toString();
        } catch (JSONException e) {
            Log.e("VerifyGoogleOAuthReq", "JSONException while creating request", e);
            // Falls back to "{}" rather than null, so encodeBody and setHeaders always get JSON
            // text.
            return "{}";
        }
    }

    protected void dispatchResult(HttpPostRequestTask.ResponseStatus response) {
        switch (response) {
            case VALID:
                this.callback.onSuccess(this.loginUrl);
                break;
            case INVALID:
                // Reason and detail are passed as stored, which may be null.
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
        this.dispatchResult((HttpPostRequestTask.ResponseStatus) response);
    }

    /**
     * Unlike the Facebook variant, these fields are not final; both constructors assign all seven.
     */
    public static class VerifyRequestParams {
        private String token;
        private String nonce;
        private String language;
        private String type;
        private String uid;
        private String btnType;
        private String returnUrl;

        /**
         * The short form leaves type, uid, button type and return URL null.
         */
        public VerifyRequestParams(String token, String nonce, String language) {
            this.token = token;
            this.nonce = nonce;
            this.language = language;
            this.type = null;
            this.uid = null;
            this.btnType = null;
            this.returnUrl = null;
        }
        /**
         * For example, (token, nonce, "en", null, null, null, null) produces the same body fields
         * as the three-argument form.
         */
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
