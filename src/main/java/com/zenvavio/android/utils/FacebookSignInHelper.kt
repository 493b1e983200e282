package com.zenvavio.android.utils

import android.content.Intent
import androidx.activity.ComponentActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginConfiguration
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Helper class for Facebook Sign-In using Facebook SDK.
 *
 * Interactive sign-in requests an OIDC ID token and falls back to the access token
 * when no ID token is returned. Silent sign-in only reports an OIDC ID token.
 */
class FacebookSignInHelper(private val activity: ComponentActivity) {

    private val tag = "FacebookSignInHelper"
    private val loginManager: LoginManager = LoginManager.getInstance()
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    interface SignInCallback {
        fun onSuccess(idToken: String, nonce: String?)
        fun onError(errorMessage: String?)
    }

    companion object {
        /**
         * The check below matches by substring, so this text must stay contained in the SDK's
         * error message for the classification to keep working.
         */
        const val ERROR_DENY_EMAIL_OR_DIFFERENT_USER = "User logged in as different Facebook user"

        fun isDenyEmailOrDifferentUserMessage(message: String?): Boolean {
            // Null or blank messages never match, so a cancel (which reports null) is never
            // classified as this error.
            return !message.isNullOrBlank() && message.contains(ERROR_DENY_EMAIL_OR_DIFFERENT_USER)
        }

        @JvmStatic
        fun isDenyEmailOrDifferentUser(message: String?): Boolean = isDenyEmailOrDifferentUserMessage(message)
    }

    private fun log(message: String) {}

    /**
     * Initiates Facebook Sign-In using OIDC.
     * Reports the ID token with its nonce, or the access token if no ID token was returned.
     */
    fun signIn(callback: SignInCallback) {
        log("Initiating Facebook Sign-In (OIDC with access token fallback)")

        // Generate nonce for OIDC protection
        val nonce = generateNonce()
        log("Generated nonce for Facebook Sign-In (length: ${nonce.length})")

        // Register callback, result may be AuthenticationToken (OIDC) or AccessToken (fallback)
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                val authenticationToken = result.authenticationToken
                if (authenticationToken != null) {
                    // OIDC succeeded - use the JWT token
                    log("Facebook Sign-In successful via OIDC, id_token length: ${authenticationToken.token.length}")

                    // The nonce travels with the ID token so the receiver can check that the token
                    // was issued for this request. The access-token fallback sends null because no
                    // nonce applies to it.
                    callback.onSuccess(authenticationToken.token, nonce)
                } else {
                    val accessToken = result.accessToken
                    if (accessToken != null) {
                        // Fallback to access token
                        log("Facebook Sign-In fallback to access token (length: ${accessToken.token.length})")
                        callback.onSuccess(accessToken.token, null)
                    } else {
                        log("Facebook Sign-In error: both authenticationToken and accessToken are null")
                        callback.onError("Facebook Sign-In failed: no token returned.")
                    }
                }
            }

            override fun onCancel() {
                log("Facebook Sign-In cancelled by user")
                // A cancel reports a null message, which callers can tell apart from a real error
                // text.
                callback.onError(null)
            }

            override fun onError(error: FacebookException) {
                log(" *** Facebook Sign-In error: ${error.message}")
                callback.onError(error.message)
            }
        })

        // Create login configuration for OIDC
        val loginConfig = LoginConfiguration(
            listOf("email", "public_profile", "openid"),
            nonce
        )

        // Launch login with the OIDC configuration
        loginManager.loginWithConfiguration(activity, loginConfig)
    }

    /**
     * Attempts silent Facebook Sign-In by calling loginWithConfiguration() when a valid current access token exists.
     * Only an OIDC ID token counts as success; every other outcome reports an error without a message.
     *
     * @param callback Callback for success or error
     */
    fun signInSilently(callback: SignInCallback) {
        log("Attempting silent Facebook Sign-In")

        val currentToken = AccessToken.getCurrentAccessToken()
        // An expired token is treated the same as no token, and the callback gets an error before
        // any login UI can be launched.
        if (currentToken == null || currentToken.isExpired) {
            log("Silent Facebook Sign-In skipped: no current access token or token is expired")
            callback.onError(null)
            return
        }

        // Refresh OIDC token by calling loginWithConfiguration() (same as interactive)
        log("Current Facebook access token is valid, calling loginWithConfiguration() for fresh OIDC token")
        // Each attempt gets its own nonce, so a token from an earlier request never matches this
        // one.
        val nonce = generateNonce()
        log("Generated new nonce for silent Facebook Sign-In (length: ${nonce.length})")

        // Register callback for OIDC response
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                val authenticationToken = result.authenticationToken
                if (authenticationToken != null) {
                    log("Silent Facebook Sign-In successful via OIDC, id_token length: ${authenticationToken.token.length}")
                    callback.onSuccess(authenticationToken.token, nonce)
                } else {
                    // Treat a missing OIDC token as a silent failure.
                    log("Silent Facebook Sign-In: no OIDC ID token returned, signalling silent failure")
                    // A silent attempt reports only failure without a message, so callers can't
                    // tell a missing ID token, a cancel or an SDK error apart. None of them is
                    // shown as a user-facing error.
                    callback.onError(null)
                }
            }

            override fun onCancel() {
                log("Silent Facebook Sign-In cancelled")
                callback.onError(null)
            }

            override fun onError(error: FacebookException) {
                log("Silent Facebook Sign-In error: ${error.message}")
                callback.onError(null)
            }
        })

        // This uses the same scopes as interactive sign-in, including "openid", which is needed
        // for an ID token to be returned.
        val loginConfig = LoginConfiguration(
            listOf("email", "public_profile", "openid"),
            nonce
        )
        loginManager.loginWithConfiguration(activity, loginConfig)
    }

    /**
     * Forwards the activity result to the Facebook callback manager.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The registered FacebookCallback only runs if the hosting activity forwards its results
        // here.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Generates a 64-character lowercase hexadecimal nonce for OIDC protection:
     * the SHA-256 digest of 32 random bytes.
     */
    private fun generateNonce(): String {
        val sr = SecureRandom()
        val buf = ByteArray(32)
        sr.nextBytes(buf)
        // Hashing 32 random bytes with SHA-256 gives 32 digest bytes, and each byte becomes two
        // hex digits, so the nonce is always 64 lowercase characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(buf)
        // Convert to lowercase hex string
        return digest.joinToString("") { "%02x".format(it) }
    }
}
