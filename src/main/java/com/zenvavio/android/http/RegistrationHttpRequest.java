package com.zenvavio.android.http;

import android.app.Activity;

import shared.common.app.util.Analytics;

import com.zenvavio.android.R;
import com.zenvavio.android.service.AppEnvironment;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new account on the server and reports the result to the calling activity, which must implement
 * {@link RegistrationCallback}.
 */
public class RegistrationHttpRequest extends HttpPostRequestTask<RegistrationHttpRequest.RegistrationData> {
	private static final String GA_CATEGORY = "Account";
	private static final String GA_EVENT = "Registration failed";
	private static final String GA_DATA_MAINTENANCE = "Server maintenance, response: ";
	private static final String GA_DATA_UNHANDLED = "Unhandled server error, response: ";
	private static final String GA_DATA_HANDLED = "Handled server error, response: ";

	protected static final int THREAD_ID = 10002;

	/**
	 * Keys of the JSON reply: "state" is "ok" or "ko", and on "ko" the "error" object holds the
	 * per-field codes.
	 */
	private static final String JSON_ERROR_KEY = "error";
	private static final String JSON_STATE_KEY = "state";
	private static final String JSON_STATE_OK = "ok";
	private static final String JSON_STATE_KO = "ko";

	/**
	 * The fields are private but readable and writable by the enclosing class, which reads them to
	 * build the request and the callback.
	 */
	public static class RegistrationData {
		private String userName;
		private String siteName;
		private String email;
		private String password;
	}

	public interface RegistrationCallback {
		void onMaintenance();

		void onError(String message);

		void onRegistered(String username, String email, String siteName);

		void onPasswordTooSimple();

		void onUserNameUnavailable();

		void onEmailInUse();

		void onSiteNameInUse();

		void onSiteNameForbidden();
	}

	/**
	 * This enum represents the non valid type of errors that happen with the registration.
	 */
	private enum ServerResponseErrorCode {
		/**
		 * No error code has been received from the server.
		 */
		NO_ERROR,

		/**
		 * This code is returned when the sent username is not available.
		 */
		USER_NAME_UNAVAILABLE,

		/**
		 * This code is returned when the given site name is already in use.
		 */
		SITE_NAME_IN_USE,

		/**
		 * This code is returned when the given site name is forbidden by the server.
		 */
		SITE_NAME_FORBIDDEN,

		/**
		 * This code is returned when the given password is forbidden by the server.
		 */
		PASSWORD_TO_SIMPLE,

		/**
		 * This code is returned when the given email is already in use by an existing account.
		 */
		EMAIL_IN_USE,

		/**
		 * Refer to {@link RegistrationHttpRequest#mJsonErrorCode} to see the real error code. This enum is used
		 * as generic stating that we have a code returned by the server unhandled in the code.
		 */
		UNEXPECTED_CODE,
	}

	/**
	 * The raw error code returned by the server; it is mapped to {@link #mServerErrorCode} with an appropriate
	 * {@link ServerResponseErrorCode}.
	 */
	private int mJsonErrorCode = 0;
	/**
	 * Only setServerErrorCode changes it, and only after a "ko" reply; it is never reset, so a
	 * reused instance keeps the last code.
	 */
	private ServerResponseErrorCode mServerErrorCode = ServerResponseErrorCode.NO_ERROR;

	private RegistrationCallback mCallback;

	private ServerResponseErrorCode getServerErrorCode() {
		return mServerErrorCode;
	}

	/**
	 * Sets the real code error up.
	 *
	 * @param jsonData the JSON object
	 *
	 * @throws JSONException
	 */
	private void setServerErrorCode(final JSONObject jsonData) throws JSONException {
		// getJSONObject throws JSONException when "error" is missing, which manageResponse turns
		// into SYSTEM_ERROR.
		mJsonErrorCode = getErrorCode(jsonData.getJSONObject(JSON_ERROR_KEY));
		switch (mJsonErrorCode) {
			// Known server codes; any other value, including 0, maps to UNEXPECTED_CODE.
			case 1002:
				mServerErrorCode = ServerResponseErrorCode.USER_NAME_UNAVAILABLE;
				break;

			case 1022:
				mServerErrorCode = ServerResponseErrorCode.SITE_NAME_IN_USE;
				break;

			case 1023:
				mServerErrorCode = ServerResponseErrorCode.SITE_NAME_FORBIDDEN;
				break;

			case 1033:
				mServerErrorCode = ServerResponseErrorCode.EMAIL_IN_USE;
				break;

			case 1014:
				mServerErrorCode = ServerResponseErrorCode.PASSWORD_TO_SIMPLE;
				break;

			default:
				mServerErrorCode = ServerResponseErrorCode.UNEXPECTED_CODE;
				break;
		}

	}

	/**
	 * SneakyThrows lets the JSONException from a missing key escape unchecked. Fields are checked
	 * in the order sitemaster, sitename, password, email, and each must exist up to the first one
	 * with a non-zero "no".
	 */
	@SneakyThrows
	private int getErrorCode(final JSONObject jsonObject) {
		// The first of the fields holding a non zero code gives the error code
		final int errorCode;
		if (jsonObject.getJSONObject("sitemaster").getInt("no") != 0) {
			errorCode = jsonObject.getJSONObject("sitemaster").getInt("no");
		} else {
			if (jsonObject.getJSONObject("sitename").getInt("no") != 0) {
				errorCode = jsonObject.getJSONObject("sitename").getInt("no");
			} else {
				if (jsonObject.getJSONObject("password").getInt("no") != 0) {
					errorCode = jsonObject.getJSONObject("password").getInt("no");
				} else {
					if (jsonObject.getJSONObject("email").getInt("no") != 0) {
						errorCode = jsonObject.getJSONObject("email").getInt("no");
					} else {
						// No error code could be found: fail to detect this programming error
						junit.framework.Assert.fail();
						errorCode = 0;
					}
				}
			}
		}
		return errorCode;
	}

	public RegistrationHttpRequest(final Activity activity) {
		super(activity);
		try {
			// The activity must implement RegistrationCallback. A null activity passes the cast
			// and leaves mCallback null.
			mCallback = (RegistrationCallback) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement Callback");
		}
	}

	@Override
	protected String getHttpRequestParams(final RegistrationData params) throws UnsupportedEncodingException {
		// Site name and email are each passed twice; count and order must match the placeholders
		// in the resource template.
		return String.format(getResources().getString(R.string.script_registration_params),
				URLEncoder.encode(params.siteName, "UTF-8"),
				URLEncoder.encode(params.siteName, "UTF-8"),
				URLEncoder.encode(params.email, "UTF-8"),
				URLEncoder.encode(params.email, "UTF-8"),
				URLEncoder.encode(params.userName, "UTF-8"),
				URLEncoder.encode(params.password, "UTF-8"));
	}

	@Override
	protected String getUrlString() {
		return String.format("%s%s", getResources().getString(R.string.server_url), getResources().getString(R.string.script_registration));
	}

	@Override
	protected ServerResponse manageResponse(String serverResponseStr, final HttpURLConnection connection) {
		// Covers empty bodies too, and guarantees that substring(0, 2) below cannot throw.
		if (serverResponseStr.length() < 2) {
			setSystemMessage(getResources().getString(R.string.grp_essent__pnl_spec_app__system_unexpected_error));
			Analytics.sendEvent(GA_CATEGORY, GA_EVENT, GA_DATA_UNHANDLED + "N/A", 1);
			return ServerResponse.SYSTEM_ERROR;
		}

		if (serverResponseStr.substring(0, 2).equals(SERVER_RESPONSE_CODE_MAINTENANCE)) {
			// Logs at most a short excerpt: a 40-character body logs its first 10 characters, a
			// 12-character body is logged whole.
			Analytics.sendEvent(GA_CATEGORY, GA_EVENT, GA_DATA_MAINTENANCE + (serverResponseStr.length() > 15 ? serverResponseStr.substring(0, 10)
					: serverResponseStr), 1);
			return ServerResponse.MAINTENANCE;
		}

		try {
			final JSONObject jsonResponse = new JSONObject(serverResponseStr);
			final String state = jsonResponse.getString(JSON_STATE_KEY);
			// Truncated only for the analytics events below, after parsing, so the JSON itself is
			// unaffected; a 100-character body is logged as 15.
			if (serverResponseStr.length() > 15) {
				serverResponseStr = serverResponseStr.substring(0, 15);
			}
			if (serverResponseStr.isEmpty()) {
				serverResponseStr = "N/A";
			}
			if (state.equals(JSON_STATE_OK)) {
				return ServerResponse.VALID;
			} else if (state.equals(JSON_STATE_KO)) {
				setServerErrorCode(jsonResponse);
				// Codes the enum does not map count as a system error and are logged with their
				// raw number.
				if (getServerErrorCode() == ServerResponseErrorCode.UNEXPECTED_CODE) {
					setSystemMessage(getResources().getString(R.string.grp_essent__pnl_spec_app__system_unexpected_error));
					Analytics.sendEvent(GA_CATEGORY, GA_EVENT, GA_DATA_HANDLED + mJsonErrorCode, 1);
					return ServerResponse.SYSTEM_ERROR;
				} else {
					// we have a range error code
					return ServerResponse.INVALID;
				}
			} else {
				setSystemMessage(getResources().getString(R.string.grp_essent__pnl_spec_app__system_unexpected_error));
				Analytics.sendEvent(GA_CATEGORY, GA_EVENT, GA_DATA_UNHANDLED + serverResponseStr, 1);
				return ServerResponse.SYSTEM_ERROR;
			}
		} catch (final JSONException e) {
			setSystemMessage(getResources().getString(R.string.grp_essent__pnl_spec_app__system_unexpected_error));
			Analytics.sendEvent(GA_CATEGORY, GA_EVENT, GA_DATA_UNHANDLED + serverResponseStr, 1);
			return ServerResponse.SYSTEM_ERROR;
		}
	}

	/**
	 * Method called after {@link #doInBackground(Object[])} is finished.<br>
	 * In this method the callback, given in the constructor, will be called with different values depending if the
	 * user was registered or not.
	 */
	@Override
	protected void onPostExecute(final ServerResponse result) {
		// manageResponse returns INVALID only with one of the five mapped codes, so the inner
		// switch always reaches a specific callback.
		switch (result) {

			case VALID:
				mCallback.onRegistered(getTaskParameters().userName, getTaskParameters().email,
						getTaskParameters().siteName);
				break;
			case INVALID:
				junit.framework.Assert.assertTrue(getServerErrorCode() != ServerResponseErrorCode.NO_ERROR);
				switch (getServerErrorCode()) {
					case NO_ERROR:
					case UNEXPECTED_CODE:
						// The raw code is appended to the message so the user sees which code was
						// received.
						mCallback.onError(getSystemMessage() + mJsonErrorCode);
						break;

					case USER_NAME_UNAVAILABLE:
						mCallback.onUserNameUnavailable();
						break;

					case PASSWORD_TO_SIMPLE:
						mCallback.onPasswordTooSimple();
						break;

					case EMAIL_IN_USE:
						mCallback.onEmailInUse();
						break;

					case SITE_NAME_FORBIDDEN:
						mCallback.onSiteNameForbidden();
						break;

					case SITE_NAME_IN_USE:
						mCallback.onSiteNameInUse();
						break;
				}

				break;
			case MAINTENANCE:
				mCallback.onMaintenance();
				break;
			case SYSTEM_ERROR:
				mCallback.onError(getSystemMessage());
				break;
		}
	}

	@Override
	protected void setHeaders(HttpURLConnection connection) {
		super.setHeaders(connection);
		final String language = AppEnvironment.getInstance().getCurrentLocale().getLanguage();
		// Android reports Indonesian with the legacy code "in"; the server is sent "id". This
		// replaces any Cookie header set earlier.
		connection.setRequestProperty("Cookie", "lang=" + (language.equals("in") ? "id" : language).toLowerCase());
	}
}
