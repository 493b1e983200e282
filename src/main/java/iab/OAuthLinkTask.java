/*
 * Posts a username and password as a URL-encoded form to the server's link endpoint and reports
 * the outcome to a LinkCallback. encodeBody turns LinkRequestParams into the form body.
 * parseResponse reads the reply through OAuthTokenResponse and keeps the returned URL.
 * onPostExecute casts the task result to ResponseStatus and passes it to dispatchResult, which
 * calls exactly one callback method. The result field carries the URL from parseResponse to
 * dispatchResult, so parsing has to happen before dispatch.
 */
package iab;

import com.zenvavio.android.R;
import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;

public class OAuthLinkTask extends HttpPostRequestTask {
    private LinkCallback callback;
    /**
     * Stays "" until a VALID reply is parsed, so onSuccess receives "" if VALID is dispatched
     * without that step.
     */
    private String result = "";

    public OAuthLinkTask(Activity activity, LinkCallback callback) {
        super(activity);
        this.callback = callback;
    }

    @Override
    protected String encodeBody(Object body) {
        // The cast expects a LinkRequestParams; any other body type throws ClassCastException
        // here.
        return buildFormBody((LinkRequestParams)body);
    }

    @Override
    protected String getUrl() {
        // The base URL and link path are joined with no separator.
        return String.format("%s%s", this.getResources().getString(R.string.server_url), this.getResources().getString(R.string.oauth_link));
    }

    @Override
    protected HttpPostRequestTask.ResponseStatus parseResponse(String response, HttpURLConnection connection) throws JSONException {
        OAuthTokenResponse parser = new OAuthTokenResponse(response);
        if (parser.getStatus() == HttpPostRequestTask.ResponseStatus.VALID) {
            // Only VALID keeps the URL; for INVALID no reason is stored and onInvalid takes no
            // arguments.
            this.result = parser.getUrl();
        }

        // A SYSTEM_ERROR reply gets the generic server error text, so onSystemError has a message
        // to pass on.
        if (parser.getStatus() == HttpPostRequestTask.ResponseStatus.SYSTEM_ERROR) {
            setErrorMessage(getResources().getString(R.string.error_server_error));
        }

        return parser.getStatus();
    }

    /**
     * Passes username then password, each URL-encoded, as the format arguments of the body
     * template resource; for example "a b&c" becomes "a+b%26c".
     */
    protected String buildFormBody(LinkRequestParams params) {
        try {
            return String.format(this.getResources().getString(R.string.brand_mobile_post_body_oauth_link), URLEncoder.encode(params.username, "UTF-8"), URLEncoder.encode(params.password, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this branch is not expected to run; if it did,
            // the raw values would be inserted unencoded.
            e.printStackTrace();
            return String.format(this.getResources().getString(R.string.brand_mobile_post_body_oauth_link), params.username, params.password);
        }
    }

    protected void dispatchResult(HttpPostRequestTask.ResponseStatus response) {
        // Each of the four listed statuses triggers one callback; any other value triggers none.
        switch (response) {
            case VALID:
                this.callback.onSuccess(this.result);
                break;
            case INVALID:
                this.callback.onInvalid();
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
     * Holds the credentials for encodeBody; the outer class reads the private fields directly,
     * which Java allows for nested classes.
     */
    public static class LinkRequestParams {
        private String username;
        private String password;

        public LinkRequestParams(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    public interface LinkCallback {
        void onSuccess(String result);

        void onInvalid();

        void onMaintenance();

        void onSystemError(String message);
    }
}
