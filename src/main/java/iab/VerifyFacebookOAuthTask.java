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
    private Activity activity;
    private VerifyCallback callback;
    private String accessToken = "";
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
        return this.getResources().getString(R.string.verify_facebook_url);
    }

    @Override
    protected HttpPostRequestTask.ResponseStatus parseResponse(String response, HttpURLConnection connection) throws JSONException {
        Log.i("VerifyFacebookOAuthReq", "manageResponse received");
        // Outcome fields are filled by status, so only the ones matching the returned status are
        // meaningful at dispatch.
        OAuthTokenResponse parser = new OAuthTokenResponse(response);
        if (parser.getStatus() == HttpPostRequestTask.ResponseStatus.VALID) {
            this.accessToken = parser.getAccessToken();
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
        // Headers are set before the body is written, so Content-Length is computed from the same
        // JSON that encodeBody produces.
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

        // Every failure is logged and swallowed, so the request still goes out, possibly without
        // some headers.
        try {
            connection.setRequestMethod("POST");
            VerifyRequestParams requestParams = (VerifyRequestParams) getRequestBody();
            if (requestParams != null) {
                String jsonString = buildJsonBody(requestParams);
                // Content-Length is the UTF-8 byte count, not the character count; for example "é"
                // is 1 char but 2 bytes.
                connection.setRequestProperty("Content-Length", "" + jsonString.getBytes("UTF-8").length);
                Log.i("VerifyFacebookOAuthReq", "getHttpRequestParams built");
                if (VerifyRequestParams.getLanguage(requestParams) != null && !VerifyRequestParams.getLanguage(requestParams).isEmpty()) {
                    // Lowercasing first lets "IN" or "Iw" match the legacy-code mapping as well.
                    String reqLang = VerifyRequestParams.getLanguage(requestParams).toLowerCase();
                    // Map legacy Java language codes to their current ISO codes
                    byte langCase = -1;
                    // The switch is on hashCode then equals, the shape a string switch takes: 3365
                    // is the hash of "in" and 3374 of "iw".
                    switch(reqLang.hashCode()) {
                        case 3365:
                            if (reqLang.equals("in")) {
                                langCase = 0;
                            }
                            break;
                        case 3374:
                            if (reqLang.equals("iw")) {
                                langCase = 1;
                            }
                    }

                    switch(langCase) {
                        case 0:
                            reqLang = "id";
                            break;
                        case 1:
                            reqLang = "he";
                    }

                    // Only the remapped cookie uses "id" or "he"; the JSON "lang" field still
                    // carries the language as given.
                    connection.setRequestProperty("Cookie", "language=" + reqLang);
                    Log.i("VerifyFacebookOAuthReq", "Setting language cookie: language=" + reqLang);
                }
            }

            if (this.activity != null) {
                DeviceInfo deviceInfo = new DeviceInfo(this.activity);
                // The system agent string is joined directly to the app info with no separator.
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
            // The token is always written, even when null; the other optional fields are added
            // only when non-null.
            json.put("token", VerifyRequestParams.getToken(params));
            if (VerifyRequestParams.getNonce(params) != null) {
                json.put("nonce", VerifyRequestParams.getNonce(params));
            }

            if (VerifyRequestParams.getLanguage(params) != null) {
                json.put("lang", VerifyRequestParams.getLanguage(params));
            }

            if (VerifyRequestParams.getType(params) != null) {
                json.put("type", VerifyRequestParams.getType(params));
            }

            if (VerifyRequestParams.getUid(params) != null) {
                json.put("uid", VerifyRequestParams.getUid(params));
            }

            UrlHelper.addButtonFields(json, VerifyRequestParams.getAppId(params), VerifyRequestParams.getAppSecret(params));
            return json.toString();
        } catch (JSONException e) {
            Log.e("VerifyFacebookOAuthReq", "JSONException while creating request", e);
            // On a JSON error an empty object is sent rather than failing the request.
            return "{}";
        }
    }

    protected void dispatchResult(HttpPostRequestTask.ResponseStatus response) {
        switch (response) {
            case VALID:
                this.callback.onSuccess(this.accessToken);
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
     * Immutable; the shorter constructors leave every omitted field null, so those keys are left
     * out of the body.
     */
    public static class VerifyRequestParams {
        private final String token;
        private final String nonce;
        private final String language;
        private final String type;
        private final String uid;
        private final String appId;
        private final String appSecret;

        public VerifyRequestParams(String token) {
            this(token, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null);
        }

        public VerifyRequestParams(String token, String nonce) {
            this(token, nonce, (String)null, (String)null, (String)null, (String)null, (String)null);
        }

        public VerifyRequestParams(String token, String nonce, String language, String type, String uid, String appId, String appSecret) {
            this.token = token;
            this.nonce = nonce;
            this.language = language;
            this.type = type;
            this.uid = uid;
            this.appId = appId;
            this.appSecret = appSecret;
        }

        static String getToken(VerifyRequestParams requestParams) {
            return requestParams.token;
        }

        static String getNonce(VerifyRequestParams requestParams) {
            return requestParams.nonce;
        }

        static String getLanguage(VerifyRequestParams requestParams) {
            return requestParams.language;
        }

        static String getType(VerifyRequestParams requestParams) {
            return requestParams.type;
        }

        static String getUid(VerifyRequestParams requestParams) {
            return requestParams.uid;
        }

        static String getAppId(VerifyRequestParams requestParams) {
            return requestParams.appId;
        }

        static String getAppSecret(VerifyRequestParams requestParams) {
            return requestParams.appSecret;
        }
    }

    public interface VerifyCallback {
        void onSuccess(String accessToken);

        void onInvalid(String errorReason, String errorDetail);

        void onMaintenance();

        void onSystemError(String message);
    }
}
