/*
 * Fetches an OAuth URL with a GET request and passes it, or an error message, to a Callback on the
 * main thread. getUrl builds the address from a resource URL plus optional query parameters.
 * parseResponse reads the reply through OAuthUrlResponse, storing the URL in result on success or
 * setting errorMessage otherwise. onPostExecute then calls deliverResult, which chooses onSuccess
 * or onError based on the status.
 */
package iab;

import com.zenvavio.android.R;
import android.app.Activity;
import android.content.res.Resources;

import java.net.HttpURLConnection;

import iab.HttpPostRequestTask.ResponseStatus;

public class ValidationGetTask extends HttpGetRequestTask {

    private final UrlParams urlParams;
    private final Callback listener;
    /**
     * Stays empty unless the reply is VALID, so this field never hands onSuccess a null through
     * it.
     */
    private String result = "";

    public ValidationGetTask(Activity activity, Callback listener) {
        this(activity, null, listener);
    }

    public ValidationGetTask(Activity activity, UrlParams urlParams,
            Callback listener) {
        super(activity);
        this.urlParams = urlParams;
        this.listener = listener;
    }

    @Override
    protected String getUrl() {
        Resources resources = getResources();
        if (resources == null) {
            // With the Activity gone, the empty URL makes URL construction throw; the base class
            // reports that as SYSTEM_ERROR.
            return "";
        }

        String url = resources.getString(R.string.auth_get_oauth_url);
        if (urlParams == null) {
            return url;
        }
        return UrlHelper
                .buildUrl(url, urlParams.type, urlParams.uid, urlParams.btnType,
                        urlParams.returnUrl);
    }

    @Override
    protected ResponseStatus parseResponse(String responseBody, HttpURLConnection con) {
        OAuthUrlResponse response = new OAuthUrlResponse(responseBody);

        // MAINTENANCE sets no message here, because deliverResult supplies its own text for that
        // case.
        if (response.getStatus() == HttpPostRequestTask.ResponseStatus.VALID) {
            this.result = response.getUrl();
        } else if (response.getStatus() == HttpPostRequestTask.ResponseStatus.INVALID) {
            setErrorMessage(response.getError());
        } else if (response.getStatus() == HttpPostRequestTask.ResponseStatus.SYSTEM_ERROR) {
            Resources resources = getResources();
            String msg = resources != null ?
                    resources.getString(R.string.IDS_STRING_UNKNOWN_ERROR) : "Unexpected error";
            setErrorMessage(msg);
        }
        return response.getStatus();
    }

    protected void deliverResult(ResponseStatus status) {
        Resources resources = getResources();
        // For INVALID, the message is the server's error text. For SYSTEM_ERROR, it is the generic
        // text set by parseResponse or the base class's exception handling.
        switch (status) {
            case VALID:
                this.listener.onSuccess(result);
                break;
            case MAINTENANCE:
                this.listener.onError(resources == null ? "Server maintenance" :
                        resources.getString(R.string.IDS_STRING_SERVER_ERROR));
                break;
            case INVALID:
            case SYSTEM_ERROR:
            default:
                this.listener.onError(getErrorMessage());
                break;
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((ResponseStatus) o);
    }

    /**
     * Any null or empty field is left out of the query.
     */
    public static class UrlParams {
        public final String type;
        public final String uid;
        public final String btnType;
        public final String returnUrl;

        public UrlParams(String type, String uid, String btnType, String returnUrl) {
            this.type = type;
            this.uid = uid;
            this.btnType = btnType;
            this.returnUrl = returnUrl;
        }
    }

    public interface Callback {
        void onSuccess(String url);

        void onError(String errorMessage);
    }

}
