package app.support;

import android.app.Activity;
import android.util.Base64;

import com.zenvavio.android.R;

import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Handles Google Sign-In using Credential Manager API
 */
public final class GoogleSignInHelper {
	private final Activity activity;
	private final CredentialManager credentialManager;
	private final String logTag = "GoogleSignInHelper";

	public interface SignInCallback {
		void onSuccess(String email, String idToken, String nonce);
		void onError(String errorMessage);
		void onNotConfigured();
	}

	public GoogleSignInHelper(Activity activity) {
		this.activity = activity;
		credentialManager = CredentialManager.Companion.create(activity);
	}

	/**
	 * 32 random bytes, Base64-encoded without line breaks, which comes to 44 characters.
	 */
	private String generateNonce() {
		var secureRandom = new SecureRandom();
		var bytes = new byte[32];
		secureRandom.nextBytes(bytes);
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	// Debug logging is disabled.
	private void log(String message) {
	}

	/**
	 * Asks Credential Manager for a Google ID token; every callback result is delivered on the UI
	 * thread.
	 */
	private void requestCredential(final SignInCallback callback, boolean filterByAuthorizedAccounts, boolean enableAutoRetry) {
		var serverClientId = activity.getString(R.string.google_server_client_id);

		// Check if Google Sign-In is configured
		if (serverClientId.equals("YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com")) {
			log("Google Sign-In is not configured. Please set google_server_client_id in config.xml");
			callback.onNotConfigured();
			return;
		}

		log("Attempting Google Sign-In with filterByAuthorizedAccounts=" + filterByAuthorizedAccounts);
		log("Server Client ID: " + serverClientId.substring(0, Math.min(20, serverClientId.length())) + "... (length: " + serverClientId.length() + ")");
		log("Package name: " + activity.getPackageName());

		// Generate a random nonce for security
		var nonce = generateNonce();
		log("Generated nonce for Google Sign-In (length: " + nonce.length() + ")");

		var googleIdOption = new GetGoogleIdOption.Builder()
			.setFilterByAuthorizedAccounts(filterByAuthorizedAccounts)
			.setServerClientId(serverClientId)
			.setNonce(nonce) // Add nonce to the request
			.build();

		var request = new GetCredentialRequest.Builder()
			.addCredentialOption(googleIdOption)
			.build();

		credentialManager.getCredentialAsync(
			activity,
			request,
			null,
			ContextCompat.getMainExecutor(activity),
			new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
				@Override
				public void onResult(GetCredentialResponse result) {
					var credential = result.getCredential();

					if (credential instanceof CustomCredential) {
						if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
							try {
								var googleIdTokenCredential = GoogleIdTokenCredential.Companion.createFrom(credential.getData());
								// getId() is passed on as the email argument.
								var email = googleIdTokenCredential.getId();
								var idToken = googleIdTokenCredential.getIdToken();

								activity.runOnUiThread(() -> callback.onSuccess(email, idToken, nonce));
							} catch (GoogleIdTokenParsingException e) {
								log("Failed to parse Google ID token: " + e.getMessage());
								activity.runOnUiThread(() ->
									callback.onError("Failed to parse Google ID token: " + e.getMessage())
								);
							}
						} else {
							log("Unexpected credential type: " + credential.getType());
							activity.runOnUiThread(() -> callback.onError("Unexpected credential type"));
						}
					} else {
						log("Unexpected credential type");
						activity.runOnUiThread(() -> callback.onError("Unexpected credential type"));
					}
				}

				@Override
				public void onError(GetCredentialException e) {
					log("Google Sign-In error: " + e.getClass().getSimpleName());
					log("Error message: " + e.getMessage());
					log("Error type: " + e.getType());

					// If no credentials available and we're filtering by authorized accounts,
					// retry with all accounts
					if (e instanceof NoCredentialException && filterByAuthorizedAccounts && enableAutoRetry) {
						log("No authorized accounts found, retrying with all accounts...");
						// Retry once, without filtering and without further retries
						requestCredential(callback, false, false);
						return;
					}

					// If silent sign-in failed (no authorized accounts) and auto-retry is disabled,
					// report onError with a null message.
					if (e instanceof NoCredentialException && filterByAuthorizedAccounts && !enableAutoRetry) {
						log("Silent sign-in failed: No authorized accounts found");
						activity.runOnUiThread(() ->
							callback.onError(null)
						);
						return;
					}

					// Provide helpful error messages based on the error type
					String userMessage;
					if (e instanceof NoCredentialException) {
						// Log additional diagnostic information
						log("NoCredentialException details - This might indicate:");
						log("1. Server Client ID mismatch with Google Cloud Console");
						log("2. SHA-1 fingerprint not registered in Google Cloud Console");
						log("3. Google Play Services issue");
						userMessage = "Unable to access Google accounts. Please ensure:\n" +
								"1. Your Google account is signed in on this device\n" +
								"2. Google Play Services is up to date\n" +
								"3. The app is properly configured in Google Cloud Console";
					} else if (e instanceof GetCredentialInterruptedException) {
						userMessage = "Sign-in was interrupted. Please try again.";
					} else {
						// Use the exception's own message
						var errorMessage = e.getMessage();

						// Parse common Google Sign-In errors
						if (errorMessage != null && errorMessage.length() > 0) {
							var lowerMessage = errorMessage.toLowerCase(Locale.ROOT);
							// The network check uses the root locale so that lowercasing does not
							// depend on the device language.
							if (lowerMessage.contains("network")
									|| lowerMessage.contains("connection")) {
								userMessage = "Network error. Please check your internet connection.";
							} else {
								// Show the actual error message
								userMessage = errorMessage;
							}
						} else {
							userMessage = "Unable to sign in with Google. Please try again later.";
						}
					}

					activity.runOnUiThread(() -> callback.onError(userMessage));
				}
			}
		);
	}

	/**
	 * Initiate Google Sign-In with all accounts
	 * @param callback Callback for sign-in result
	 */
	public void signInWithAllAccounts(final SignInCallback callback) {
		requestCredential(callback, false, true);
	}

	/**
	 * Initiate Google Sign-In with authorized accounts only (for silent login)
	 * If no authorized accounts are found, onError is called with a null message
	 * @param callback Callback for sign-in result
	 */
	public void signInWithAuthorizedAccounts(final SignInCallback callback) {
		// No auto-retry here, so a missing authorized account ends with onError(null) rather than
		// a chooser.
		requestCredential(callback, true, false);
	}
}
