/*
 * Posts a code and state pair as a URL-encoded form to the server's OAuth URL endpoint and reports
 * the outcome to the hosting activity. encodeBody builds the body from UrlRequestParams.
 * parseResponse stores the whole OAuthUrlResponse. onPostExecute hands the status to
 * dispatchResult, which reads the URL or error reason from that stored parser. VALID and INVALID
 * therefore depend on parseResponse having run on this instance, since the field is null before
 * that.
 */
package iab;

import com.zenvavio.android.R;
import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;

public class OAuthUrlTask extends HttpPostRequestTask {
    private OAuthUrlCallback callback;
    private OAuthUrlResponse response;

    public OAuthUrlTask(Activity activity) {
        super(activity);

        // The hosting activity receives the results
        try {
            this.callback = (OAuthUrlCallback) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's toString so the message names the activity lacking the
            // interface; construction fails before any request exists.
            throw new ClassCastException(activity.toString() + " must implement Callback");
        }
    }

    @Override
    protected String encodeBody(Object body) throws UnsupportedEncodingException {
        // There is no unencoded fallback here: an encoding failure propagates out of encodeBody.
        return buildFormBody((UrlRequestParams)body);
    }

    @Override
    protected String getUrl() {
        return String.format("%s%s", this.getResources().getString(R.string.server_url), this.getResources().getString(R.string.oauth_url));
    }

    @Override
    protected HttpPostRequestTask.ResponseStatus parseResponse(String response, HttpURLConnection connection) throws JSONException {
        // this.response is the parser field; the bare name is the raw reply text.
        this.response = new OAuthUrlResponse(response);
        if (this.response.getStatus() == HttpPostRequestTask.ResponseStatus.SYSTEM_ERROR) {
            setErrorMessage(getResources().getString(R.string.error_server_error));
        }
        return this.response.getStatus();
    }

    protected void dispatchResult(HttpPostRequestTask.ResponseStatus status) {
        switch (status) {
            case VALID:
                this.callback.onSuccess(this.response.getUrl());
                break;
            case INVALID:
                // The reason is "" when the INVALID reply had no "reason" key.
                this.callback.onInvalid(this.response.getError());
                break;
            case MAINTENANCE:
                this.callback.onMaintenance();
                break;
            case SYSTEM_ERROR:
                this.callback.onSystemError(getErrorMessage());
        }

    }

    protected String buildFormBody(UrlRequestParams params) throws UnsupportedEncodingException {
        // Example: a code "a/b" is encoded as "a%2Fb" before it fills the template.
        return String.format(this.getResources().getString(R.string.brand_mobile_post_body_oauth_url), URLEncoder.encode(params.code, "UTF-8"), URLEncoder.encode(params.state, "UTF-8"));
    }

    @Override
    protected void onPostExecute(Object response) {
        this.dispatchResult((ResponseStatus) response);
    }


    public static class UrlRequestParams {
        private String code;
        private String state;

        public UrlRequestParams(String code, String state) {
            this.code = code;
            this.state = state;
        }
    }

    public interface OAuthUrlCallback {
        void onSuccess(String url);

        void onInvalid(String reason);

        void onMaintenance();

        void onSystemError(String message);
    }
}
