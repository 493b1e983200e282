/*
 * Checks a user name and password against the server by POST and, on success, keeps the returned
 * user URL and stores the server's PHPSESSID cookie in the WebView cookie store.
 * getHttpRequestParams and getUrlString build the request, manageResponse parses the reply and,
 * when it is valid, records mUserURL and the cookie from the connection's headers, and
 * onPostExecute hands the status to the LoginCallback given to the constructor. mUserURL is
 * written in manageResponse and read in onPostExecute, so the valid path depends on that order.
 */
package com.zenvavio.android.http;

import android.app.Activity;
import android.net.Uri;
import android.webkit.CookieManager;

import com.zenvavio.android.R;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;

public class VerifyLoginHttpRequest extends HttpPostRequestTask<VerifyLoginHttpRequest.LoginParams> {

        public static class LoginParams {
            private String userName;
            private String password;

            public LoginParams(String userName, String password) {
                this.userName = userName;
                this.password = password;
            }
        }

        public interface LoginCallback {

            void onValid(String userURL);
            void onInvalid();
            void onMaintenance ();
            void onSystemError(String message);

        }

        protected static final int THREAD_ID = 10001;
        private LoginCallback mCallback;
        /**
         * Starts empty and is set only by a valid reply; onValid receives this value.
         */
        private String mUserURL = "";

        private static final String STATE_OK = "OK";
        private static final String STATE_KO = "KO";

        public VerifyLoginHttpRequest(Activity activity, LoginCallback callback) {
            super(activity);
            mCallback = callback;
        }

        /**
         * Returns the first Set-Cookie header that starts with "PHPSESSID", whole as sent,
         * including any attributes after the value; returns null when the list is null or no
         * header matches.
         */
        private String getSessionIdFromCookie(List<String> cookieList) {

            if (cookieList == null) {
                return null;
            }

            String sessionId = null;
            for (String cookie: cookieList) {
                if (cookie.startsWith("PHPSESSID")) {
                    sessionId = cookie;
                    break;
                }
            }
            return sessionId;
        }

        private void storeSessionCookie(HttpURLConnection con) {

            // All stored cookies are cleared first, so cookies from an earlier session are not
            // kept alongside the new one.
            CookieManager.getInstance().removeAllCookie();
            List<String> cookieList = con.getHeaderFields().get("Set-Cookie");
            String sessionId = getSessionIdFromCookie(cookieList);
            String serverDomain = Uri.parse(getResources().getString(R.string.server_url)).getHost();
            CookieManager.getInstance().setCookie(serverDomain, sessionId);
        }

        @Override
        protected String getHttpRequestParams(LoginParams params) {

            String charset = "UTF-8";

            try {
                // The username and password are URL-encoded into the template.
                return String.format(getResources().getString(R.string.server_login_params), URLEncoder.encode(params.userName, charset), URLEncoder.encode(params.password, charset));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If UTF-8 encoding throws, the raw values go into the template unencoded so a
                // request is still built.
                return String.format(getResources().getString(R.string.server_login_params), params.userName, params.password);
            }

        }

        @Override
        protected String getUrlString() {

            return String.format("%s%s", getResources().getString(R.string.v2_home_url), getResources().getString(R.string.server_login_verification_url));
        }

        @Override
        protected ServerResponse manageResponse(String response, HttpURLConnection con) throws JSONException {

            LoginResponse loginResponse = new LoginResponse(response);

            if(loginResponse.getServerResponse() == ServerResponse.VALID) {
                mUserURL = loginResponse.getUserUrl();
                // Only a valid login replaces the stored cookies; invalid and error replies leave
                // them as they were.
                storeSessionCookie(con);
            }
            else if (loginResponse.getServerResponse() == ServerResponse.SYSTEM_ERROR) {

                // A system error gets the generic unexpected-error text as the message later
                // passed to onSystemError.
                setSystemMessage(getResources().getString(R.string.grp_essent__pnl_spec_app__system_unexpected_error));
            }

            return loginResponse.getServerResponse();

        }

        @Override
        protected void onPostExecute(HttpPostRequestTask.ServerResponse response) {

            switch (response) {
                case VALID:
                    mCallback.onValid(mUserURL);
                    break;
                case INVALID:
                    mCallback.onInvalid();
                    break;
                case SYSTEM_ERROR:
                    // The callback gets the system message set in manageResponse or by a failed
                    // request.
                    mCallback.onSystemError(getSystemMessage());
                    break;
                case MAINTENANCE:
                    mCallback.onMaintenance();
                    break;
            }
        }

}
