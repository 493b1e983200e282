/*
 * Sends a password-reset request for a user name and email as a POST and reports the outcome to
 * the hosting activity. getUrlString and getHttpRequestParams build the request, manageResponse
 * parses the reply into mResponse and returns its status, and onPostExecute passes that status to
 * one callback method. For the valid and invalid cases onPostExecute reads mResponse, so it relies
 * on manageResponse having run first.
 */
package com.zenvavio.android.http;

import android.app.Activity;

import com.zenvavio.android.R;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;

public class ResetPasswordHttpRequest extends HttpPostRequestTask<ResetPasswordHttpRequest.ResetPasswordParams> {

        public interface ResetPasswordCallback {
            void onValid(String message);
            void onInvalid(String message);
            void onMaintenance ();
            void onSystemError(String message);
        }

        protected static final int THREAD_ID = 10003;
        private ResetPasswordCallback mCallback;
        /**
         * Parsed reply kept from manageResponse so onPostExecute can pass on its message or error
         * message.
         */
        private ResetPasswordResponse mResponse;

        public static class ResetPasswordParams {
            private String userName;
            private String email;

            public ResetPasswordParams(String userName, String email) {
                this.userName = userName;
                this.email = email;
            }
        }

        private static final String STATE_OK = "OK";
        private static final String STATE_KO = "KO";


        public ResetPasswordHttpRequest(Activity activity) {
            super(activity);
            try {
                // The activity doubles as the callback; if it does not implement
                // ResetPasswordCallback, construction fails with a ClassCastException naming the
                // activity.
                mCallback = (ResetPasswordCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement Callback");
            }
        }

        @Override
        protected String getHttpRequestParams(ResetPasswordParams params) throws UnsupportedEncodingException {
            String charset = "UTF-8";
            // Both values are URL-encoded in UTF-8 before going into the template, so for example
            // "a b@c" becomes "a+b%40c".
            return String.format(getResources().getString(R.string.script_forgot_password_params), URLEncoder.encode(params.userName, charset), URLEncoder.encode(params.email, charset));
        }

        @Override
        protected String getUrlString() {
            // The base URL and script path are joined with no separator, so any slash between them
            // must come from the resource strings.
            return String.format("%s%s", getResources().getString(R.string.v2_home_url), getResources().getString(R.string.script_forgot_password));
        }

        @Override
        protected ServerResponse manageResponse(String response, HttpURLConnection con) throws JSONException {

            mResponse = new ResetPasswordResponse(response);
            if(mResponse.getServerResponse() == ServerResponse.SYSTEM_ERROR) {
                // Only a system error sets the generic unexpected-error text as the system
                // message.
                setSystemMessage(getResources().getString(R.string.grp_essent__pnl_spec_app__system_unexpected_error));
            }

            return mResponse.getServerResponse();

        }

        @Override
        protected void onPostExecute(ServerResponse response) {

            switch (response) {
                case VALID:
                    // A valid reply passes the server's message, while an invalid one passes its
                    // error message instead.
                    mCallback.onValid(mResponse.getMessage());
                    break;
                case INVALID:
                    mCallback.onInvalid(mResponse.getErrorMessage());
                    break;
                case SYSTEM_ERROR:
                    mCallback.onSystemError(getSystemMessage());
                    break;
                case MAINTENANCE:
                    mCallback.onMaintenance();
                    break;
            }
        }

}
