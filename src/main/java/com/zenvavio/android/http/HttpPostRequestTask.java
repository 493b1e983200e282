package com.zenvavio.android.http;

import android.app.Activity;
import android.content.res.Resources;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Log;

import app.support.AppAnalytics;
import app.support.DeviceInfo;

import com.zenvavio.android.R;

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

/**
 * Base task that sends an HTTP POST request to the server. Subclasses build the url and the parameters given by
 * {@link #getUrlString()} and {@link #getHttpRequestParams(Object)} and interpret the response in
 * {@link #manageResponse(String, HttpURLConnection)}.
 */
public abstract class HttpPostRequestTask<Params> extends AsyncTask</* request data */ Params, /* ignored */
		Integer, HttpPostRequestTask.ServerResponse> {
	/**
	 * Log tag shared by this class's log lines; subclasses that declare their own TAG hide it but
	 * do not change the lines logged here.
	 */
	public static final String TAG = "HttpPostRequestTask";

	/**
	 * Tag given to TrafficStats so the socket traffic of this thread is counted under it.
	 * doInBackground reads this field, so a subclass constant with the same name hides it but does
	 * not change the tag used.
	 */
	protected static final int THREAD_ID = 10000;
	/**
	 * Two-character prefix that subclasses compare with the start of the raw body to detect the
	 * maintenance page instead of a JSON reply.
	 */
	protected static final String SERVER_RESPONSE_CODE_MAINTENANCE = "<!";

	public enum ServerResponse {
		/**
		 * This code is returned when the server accepted the request.
		 */
		VALID,

		/**
		 * This code is returned when the server rejected some of the sent data.
		 */
		INVALID,

		/**
		 * This code is returned when the server is in maintenance mode.
		 */
		MAINTENANCE,

		/**
		 * This code is returned when the request failed or the response could not be handled.
		 */
		SYSTEM_ERROR
	}

	/**
	 * Weak so a task that outlives its activity does not keep it in memory; every use checks for
	 * null first.
	 */
	private final WeakReference<Activity> weakActivity;
	/**
	 * The message string with which a user can know what happened with the request.<br />
	 * Default value is string.empty.
	 */
	private String mSystemMessage = "";

	/**
	 * Set the raw string response coming from server to manageResponse() and others methods.
	 */
	private String mRawResponse;
	/**
	 * Assigned at the start of doInBackground. setHeaders reads it, so it must be set before the
	 * connection is configured.
	 */
	private Params mTaskParameters;

	/**
	 * Both timeouts are in milliseconds and are applied when the connection is configured, so the
	 * setters only take effect if called before execute.
	 */
	private int mConnectTimeout = 5000;
	private int mReadTimeout = 30000;

	/**
	 * Constructor that only set the caller weak reference.<br/>
	 * If the given activity is null no error messages will be available to the user and
	 * {@link #getResources()} will return null.
	 *
	 * @param activity Activity that executes this task.
	 */
	public HttpPostRequestTask(final Activity activity) {
		weakActivity = new WeakReference<>(activity);
	}

	/**
	 * setDoOutput(true) must come before getOutputStream in sendPostRequest, and the headers must
	 * be set before the body is written.
	 */
	private void configureConnectionForPostRequest(final HttpURLConnection connection) {
		connection.setDoOutput(true);
		setHeaders(connection);
		connection.setConnectTimeout(mConnectTimeout);
		connection.setReadTimeout(mReadTimeout);
	}

	/**
	 * Format and returns the params needed in this request; this will be used to create the post parameters.<br/>
	 *
	 * @param params The object that contains the needed info
	 *
	 * @return An http string containing the parameters of the post request, without '?' symbol
	 *
	 * @throws UnsupportedEncodingException
	 */
	protected abstract String getHttpRequestParams(Params params) throws UnsupportedEncodingException;

	/**
	 * Return the full url (the path) where the connection will point out.
	 *
	 * @return The full url
	 */
	protected abstract String getUrlString();

	private String getResponseFromRequest(final HttpURLConnection connection) throws IOException {
		final InputStreamReader streamReader;
		// For status 400 and above the input stream throws, so the body is read from the error
		// stream instead.
		if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
			streamReader = new InputStreamReader(connection.getErrorStream());
		} else {
			streamReader = new InputStreamReader(connection.getInputStream());
		}

		final BufferedReader reader = new BufferedReader(streamReader);

		final StringBuilder response = new StringBuilder();
		String line;
		// readLine drops line terminators, so a multi-line body is joined without separators;
		// "a\nb" is stored as "ab".
		while ((line = reader.readLine()) != null) {
			response.append(line);
		}
		// Kept so subclasses can read the body through getRawResponse after manageResponse.
		mRawResponse = response.toString();
		streamReader.close();
		reader.close();
		return mRawResponse;
	}

	/**
	 * Method called from {@link #doInBackground(Object[])} to check what happened in request.<br>
	 *
	 * @param serverResponse The full response returned by the server
	 *
	 * @return {@link ServerResponse#VALID} if the request was successful, another code otherwise.
	 */
	protected abstract ServerResponse manageResponse(String serverResponse, HttpURLConnection connection)
			throws JSONException;

	/**
	 * Send the params to the server as post parameters.
	 *
	 * @param params The correctly formatted http request params string
	 *
	 * @throws IOException
	 */
	private void sendPostRequest(final String params, final HttpURLConnection connection) throws IOException {
		final OutputStream outputStream = connection.getOutputStream();
		// getBytes uses the platform default charset.
		outputStream.write(params.getBytes());
		outputStream.close();
	}

	/**
	 * Adds an user agent field to the request.
	 */
	private void setUserAgent(final HttpURLConnection connection) {
		// When the activity is gone no User-Agent header is set and the connection's default is
		// used.
		final Activity activity = weakActivity.get();
		if (activity != null) {
			final DeviceInfo deviceInfo = new DeviceInfo(activity);
			connection.setRequestProperty("User-Agent", System.getProperty("http.agent") + deviceInfo.getAppInfo());
		}
	}

	/**
	 * Sets different headers to the header; subclasses may extend it to add more headers to the request.
	 *
	 * @param connection the connection object to configure
	 */
	protected void setHeaders(HttpURLConnection connection) {
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// A ProtocolException or encoding failure here is only logged; the request still goes out
		// without the headers after the failing call.
		try {
			connection.setRequestMethod("POST");
			// Calls getHttpRequestParams a second time, so it must return the same string as the
			// call in doInBackground for the length to match the body.
			connection.setRequestProperty("Content-Length", "" + getHttpRequestParams(mTaskParameters).length());
			setUserAgent(connection);
		} catch (final UnsupportedEncodingException | ProtocolException e) {
			AppAnalytics.logException(Thread.currentThread().getName(), e, false);
		}
	}

	/**
	 * Only the first argument is used. Executing with no argument throws here, outside the try, so
	 * no SYSTEM_ERROR is produced.
	 */
	@SafeVarargs
	@Override
	protected final ServerResponse doInBackground(final Params... arg) {
		ServerResponse response;
		mTaskParameters = arg[0];

		// Allow Android to assign this traffic to this thread.
		TrafficStats.setThreadStatsTag(THREAD_ID);

		// Stays null until openConnection succeeds, so the finally block only disconnects a
		// connection that was opened.
		HttpURLConnection connection = null;
		try {
			final String urlStr = getUrlString();
			final String params = getHttpRequestParams(mTaskParameters);
			final URL url = new URL(urlStr);
			connection = (HttpURLConnection) url.openConnection();
			configureConnectionForPostRequest(connection);
			sendPostRequest(params, connection);
			final String serverResponse = getResponseFromRequest(connection);
			response = manageResponse(serverResponse, connection);

		} catch (final SocketTimeoutException timeoutException) {
			AppAnalytics.logException(Thread.currentThread().getName(), timeoutException, false);
			final Activity activity = weakActivity.get();
			if (activity != null) {
				mSystemMessage = activity.getString(R.string.system__timeout);
			} else {
				mSystemMessage = "SocketTimeoutException";
			}

			Log.e(TAG, "SocketTimeoutException");
			timeoutException.printStackTrace();
			response = ServerResponse.SYSTEM_ERROR;
		} catch (final IOException io) {
			AppAnalytics.logException(Thread.currentThread().getName(), io, false);
			final Activity activity = weakActivity.get();
			if (activity != null) {
				mSystemMessage = activity.getString(R.string.grp_home__pnl_web_login__forget_pwd_someting_wrong_please_again);
			} else {
				mSystemMessage = "IOException";
			}
			Log.e(TAG, "IOException");
			io.printStackTrace();
			response = ServerResponse.SYSTEM_ERROR;
		} catch (final Exception e) {
			AppAnalytics.logException(Thread.currentThread().getName(), e, false);
			final Activity activity = weakActivity.get();
			if (activity != null) {
				mSystemMessage = activity.getString(R.string.grp_essent__pnl_spec_app__system_unexpected_error);
			} else {
				mSystemMessage = "Exception";
			}
			Log.e(TAG, "Exception ==> " + e.toString());
			e.printStackTrace();
			response = ServerResponse.SYSTEM_ERROR;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.mConnectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.mReadTimeout = readTimeout;
	}

	/**
	 * The internal method used to set the information message for the user because some of parameters where
	 * invalid or some exceptions occurs.
	 *
	 * @param systemMessage The message that describes what happen with the request so the user knows it.
	 */
	protected void setSystemMessage(final String systemMessage) {
		mSystemMessage = systemMessage;
	}

	/**
	 * @return The message string with which a user can know what happened with the request.
	 */
	protected String getSystemMessage() {
		return mSystemMessage;
	}

	/**
	 * Null until a response body has been read.
	 */
	protected String getRawResponse() {
		return mRawResponse;
	}

	/**
	 * @return The current task parameters used to make the request.
	 */
	protected Params getTaskParameters() {
		return mTaskParameters;
	}

	/**
	 * @return The resources of the calling activity, or null if it is no longer available
	 */
	protected Resources getResources() {
		// Null once the activity has been collected, so callers must check before using it.
		final Activity activity = weakActivity.get();
		return activity == null ? null : activity.getResources();
	}
}
