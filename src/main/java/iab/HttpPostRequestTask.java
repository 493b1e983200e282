/*
 * Sends one HTTP POST on an AsyncTask background thread and maps the reply to a ResponseStatus.
 * doInBackground stores the first execute argument as requestBody, has the subclass encode it and
 * name the URL, configures the connection, writes the encoded body, reads the full reply and hands
 * it to parseResponse. Any failure becomes SYSTEM_ERROR with an errorMessage. setHeaders encodes
 * requestBody a second time to compute Content-Length, so requestBody must be set before
 * configureConnection runs; the order of steps in doInBackground ensures this.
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
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;

import app.support.AppAnalytics;
import app.support.DeviceInfo;

public abstract class HttpPostRequestTask extends AsyncTask {
    private final WeakReference<Activity> activityRef;
    private int connectTimeout;
    private String errorMessage;
    private int readTimeout;
    /**
     * Null until doInBackground stores the first execute argument here.
     */
    private Object requestBody;

    /**
     * Outcome of a request, shared with HttpGetRequestTask and its subclasses.
     */
    public enum ResponseStatus {
        VALID,
        INVALID,
        MAINTENANCE,
        SYSTEM_ERROR
    }

    protected abstract String encodeBody(Object body) throws UnsupportedEncodingException;

    protected abstract String getUrl();

    protected abstract ResponseStatus parseResponse(String responseBody,
            HttpURLConnection httpURLConnection) throws JSONException;

    public HttpPostRequestTask(Activity activity) {
        this.errorMessage = "";
        this.connectTimeout = 5000;
        this.readTimeout = 30000;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * setDoOutput must come before getOutputStream is called in writeBody. setHeaders can be
     * overridden, so subclasses can change the headers applied here.
     */
    private void configureConnection(HttpURLConnection httpURLConnection) {
        httpURLConnection.setDoOutput(true);
        setHeaders(httpURLConnection);
        httpURLConnection.setConnectTimeout(this.connectTimeout);
        httpURLConnection.setReadTimeout(this.readTimeout);
    }

    /**
     * Codes of 400 and above are read from the error stream and others from the input stream;
     * lines are joined with their line breaks dropped.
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
     * getBytes() with no argument uses the platform default charset. Closing the stream finishes
     * the request body before the response is read.
     */
    private void writeBody(String strBody, HttpURLConnection httpURLConnection)
            throws IOException {
        OutputStream outputStream = httpURLConnection.getOutputStream();
        outputStream.write(strBody.getBytes());
        outputStream.close();
    }

    private void setUserAgent(HttpURLConnection httpURLConnection) {
        Activity activity = this.activityRef.get();
        if (activity != null) {
            DeviceInfo deviceInfo = new DeviceInfo(activity);
            httpURLConnection
                    .setRequestProperty("User-Agent",
                            System.getProperty("http.agent") + deviceInfo.getAppInfo());
        }
    }

    @Override
    protected final ResponseStatus doInBackground(Object... params) {
        // Callers must pass the body as the first execute argument; any further arguments are
        // ignored.
        this.requestBody = params[0];
        // Tags this thread's socket traffic so TrafficStats can attribute it.
        TrafficStats.setThreadStatsTag(10000);

        HttpURLConnection httpURLConnection = null;
        ResponseStatus responseStatus;
        try {
            String url = getUrl();
            // The body is encoded before the connection opens, so if encoding fails no connection
            // exists and the finally block has nothing to disconnect.
            String encodedBody = encodeBody(this.requestBody);

            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            configureConnection(httpURLConnection);

            writeBody(encodedBody, httpURLConnection);

            String responseBody = readResponse(httpURLConnection);
            responseStatus = parseResponse(responseBody, httpURLConnection);
        } catch (SocketTimeoutException e) {
            AppAnalytics.logException(Thread.currentThread().getName(), e, false);
            Activity activity = this.activityRef.get();
            if (activity != null) {
                this.errorMessage = activity.getString(R.string.IDS_STRING_ERROR_NETWORK_TIMEOUT);
            } else {
                this.errorMessage = "SocketTimeoutException";
            }
            Log.e("HttpPostRequestTask", "SocketTimeoutException");
            e.printStackTrace();
            responseStatus = ResponseStatus.SYSTEM_ERROR;
        } catch (IOException e) {
            AppAnalytics.logException(Thread.currentThread().getName(), e, false);
            Activity activity = this.activityRef.get();
            if (activity != null) {
                this.errorMessage = activity.getString(R.string.IDS_STRING_ERROR_UNKNOWN);
            } else {
                this.errorMessage = "IOException";
            }
            Log.e("HttpPostRequestTask", "IOException");
            e.printStackTrace();
            responseStatus = ResponseStatus.SYSTEM_ERROR;
        } catch (Exception e) {
            AppAnalytics.logException(Thread.currentThread().getName(), e, false);
            Activity activity = this.activityRef.get();
            this.errorMessage = activity != null ?
                    activity.getString(R.string.IDS_STRING_UNKNOWN_ERROR) : "Exception";
            Log.e("HttpPostRequestTask", "Exception ==> " + e.toString());
            e.printStackTrace();
            responseStatus = ResponseStatus.SYSTEM_ERROR;
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        return responseStatus;
    }

    protected Resources getResources() {
        Activity activity = activityRef.get();
        return activity == null ? null : activity.getResources();
    }

    protected String getErrorMessage() {
        return this.errorMessage;
    }

    protected Object getRequestBody() {
        return this.requestBody;
    }

    /**
     * Content-Length is the character count of a second encodeBody call on requestBody. It equals
     * the number of bytes written only while the encoded text is single-byte, as URL-encoded ASCII
     * is. Failures here are only logged, and the request goes ahead with whatever headers were
     * already set.
     */
    protected void setHeaders(HttpURLConnection httpURLConnection) {
        httpURLConnection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded; charset=UTF-8");
        try {
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Length", "" + encodeBody(requestBody).length());
            setUserAgent(httpURLConnection);
        } catch (UnsupportedEncodingException | ProtocolException e) {
            AppAnalytics.logException(Thread.currentThread().getName(), e, false);
        }
    }

    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
