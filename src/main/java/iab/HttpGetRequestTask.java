/*
 * Runs one HTTP GET on an AsyncTask background thread and turns the reply into a ResponseStatus.
 * doInBackground calls executeRequest, which gets the URL from the subclass's getUrl, opens the
 * connection with fixed timeouts and a User-Agent, reads the whole body, and passes body and
 * connection to the subclass's parseResponse. Any exception becomes SYSTEM_ERROR, with a message
 * stored in errorMessage that subclasses read back when delivering results. The Activity is held
 * only weakly, so each use has a fallback for when it is gone.
 */
package iab;

import com.zenvavio.android.R;
import android.app.Activity;
import android.content.res.Resources;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import app.support.AppAnalytics;
import app.support.DeviceInfo;
import iab.HttpPostRequestTask.ResponseStatus;

public abstract class HttpGetRequestTask extends AsyncTask {
    /**
     * Weak, so a running request does not keep the Activity alive; get() can return null at any
     * point.
     */
    private final WeakReference<Activity> activityRef;
    private int connectTimeout;
    private String errorMessage;
    private int readTimeout;

    public HttpGetRequestTask(Activity activity) {
        this.errorMessage = "";
        // Both timeouts are in milliseconds: 5000 to connect and 30000 to read.
        this.connectTimeout = 5000;
        this.readTimeout = 30000;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Status codes of 400 and above are read from the error stream, because getInputStream throws
     * for them. Lines are joined with their line breaks dropped, so a body of "a\nb" becomes "ab".
     */
    private String readResponse(HttpURLConnection httpURLConnection)
            throws IOException {
        InputStreamReader in;
        if (httpURLConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            in = new InputStreamReader(httpURLConnection.getErrorStream());
        } else {
            in = new InputStreamReader(httpURLConnection.getInputStream());
        }

        BufferedReader bufferedReader = new BufferedReader(in);

        StringBuilder sb = new StringBuilder();

        String line;
        while (null != (line = bufferedReader.readLine())) {
            sb.append(line);
        }

        String responseBody = sb.toString();

        in.close();
        bufferedReader.close();

        return responseBody;
    }

    /**
     * Appends DeviceInfo's app info to the system http.agent property. When the Activity is gone
     * this is skipped and the connection keeps its default agent.
     */
    private void setUserAgent(HttpURLConnection httpURLConnection) {
        Activity activity = this.activityRef.get();
        if (activity != null) {
            DeviceInfo deviceInfo = new DeviceInfo(activity);
            httpURLConnection
                    .setRequestProperty("User-Agent",
                            System.getProperty("http.agent") + deviceInfo.getAppInfo());
        }
    }

    protected final ResponseStatus executeRequest() {
        // Tags this thread's socket traffic so that TrafficStats attributes it to this request
        // type.
        TrafficStats.setThreadStatsTag(10010);

        HttpURLConnection httpURLConnection = null;
        ResponseStatus responseStatus;
        try {
            String url = getUrl();

            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setConnectTimeout(this.connectTimeout);
            httpURLConnection.setReadTimeout(this.readTimeout);

            setUserAgent(httpURLConnection);

            String responseBody = readResponse(httpURLConnection);
            responseStatus = parseResponse(responseBody, httpURLConnection);
        } catch (SocketTimeoutException e) {
            AppAnalytics.logException(Thread.currentThread().getName(), e, false);
            Activity activity = this.activityRef.get();
            this.errorMessage = activity != null ? activity.getString(R.string.IDS_STRING_ERROR_NETWORK_TIMEOUT) : "SocketTimeoutException";
            Log.e("HttpGetRequestTask", "SocketTimeoutException");
            responseStatus = ResponseStatus.SYSTEM_ERROR;
        } catch (IOException e) {
            AppAnalytics.logException(Thread.currentThread().getName(), e, false);
            Activity activity = this.activityRef.get();
            this.errorMessage = activity != null ? activity.getString(R.string.IDS_STRING_ERROR_UNKNOWN): "IOException";
            Log.e("HttpGetRequestTask", "IOException");
            responseStatus = ResponseStatus.SYSTEM_ERROR;
        } catch (Exception e) {
            AppAnalytics.logException(Thread.currentThread().getName(), e, false);
            Activity activity = this.activityRef.get();
            this.errorMessage = activity != null ? activity.getString(R.string.IDS_STRING_UNKNOWN_ERROR) : "Exception";
            Log.e("HttpGetRequestTask", "Exception ==> " + e.toString());
            responseStatus = ResponseStatus.SYSTEM_ERROR;
        } finally {
            // Still null when getUrl or URL parsing failed before a connection was opened.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return responseStatus;
    }

    protected abstract String getUrl();

    /**
     * Returns null once the Activity is gone, so callers must check for null.
     */
    protected Resources getResources() {
        Activity activity = activityRef.get();
        return activity == null ? null : activity.getResources();
    }

    protected String getErrorMessage() {
        return this.errorMessage;
    }

    protected abstract ResponseStatus parseResponse(String responseBody,
            HttpURLConnection httpURLConnection);

    /**
     * The returned status is passed to onPostExecute on the main thread, where subclasses cast it
     * back to ResponseStatus.
     */
    @Override
    protected Object doInBackground(Object... params) {
        // The arguments execute receives are not used; callers pass none.
        return executeRequest();
    }

    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
