package com.zenvavio.android.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.zenvavio.android.R;
import com.zenvavio.android.http.ResetPasswordHttpRequest;

import app.dialog.AlertDialogs;

/**
 * Forgot password: sends the user name and e-mail to the server's reset script. Every outcome is
 * shown in a dialog.
 */
public class ForgotPasswordActivity extends BaseActivity implements ResetPasswordHttpRequest.ResetPasswordCallback {

    private EditText userNameInput;
    private EditText emailInput;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        userNameInput = findViewById(R.id.forgot_username_input);
        emailInput = findViewById(R.id.forgot_email_input);
        sendButton = findViewById(R.id.forgot_send_button);
        sendButton.setOnClickListener(view -> sendRequest());
    }

    // Click on <Send>
    void sendRequest() {
        // Without a network a dialog is shown and the button stays enabled.
        if (!hasNetwork()) {
            AlertDialogs.newInstanceWithMessageId(R.string.no_network_message).show(getFragmentManager(), "NoNet");
            return;
        }
        // The button stays disabled while the request runs, so one tap sends one request.
        sendButton.setEnabled(false);
        // The fields are sent as typed, without trimming or empty checks; the server decides what
        // is valid.
        new ResetPasswordHttpRequest(this).execute(new ResetPasswordHttpRequest.ResetPasswordParams(
                userNameInput.getText().toString(), emailInput.getText().toString()));
    }

    @Override
    public void onValid(String message) {
        showResult(AlertDialogs.newInstanceWithMessage(message));
    }

    @Override
    public void onInvalid(String message) {
        // A missing or empty reason falls back to the generic err_0002 text.
        showResult(message == null || message.isEmpty()
                ? AlertDialogs.newInstanceWithMessageId(R.string.err_0002)
                : AlertDialogs.newInstanceWithMessage(message));
    }

    @Override
    public void onMaintenance() {
        showResult(AlertDialogs.newInstanceWithMessageId(R.string.err_0501));
    }

    @Override
    public void onSystemError(String message) {
        // A missing or empty message falls back to the generic err_0500 text.
        showResult(message == null || message.isEmpty()
                ? AlertDialogs.newInstanceWithMessageId(R.string.err_0500)
                : AlertDialogs.newInstanceWithMessage(message));
    }

    private void showResult(AlertDialogs dialog) {
        // The request may finish after the screen is gone; nothing is shown then.
        if (!isUiAvailable()) {
            return;
        }
        sendButton.setEnabled(true);
        dialog.show(getFragmentManager(), "ResetPasswordDialog");
    }
}
