/*
 * Forwards calls made by page JavaScript to one optional listener, with each bridge method mapped
 * to a callback. Methods that receive JSON strings parse them with org.json, read required and
 * optional fields, and then call the listener. When parsing fails they report the JSONException to
 * AppAnalytics instead of throwing, and the listener is not called. Every forward is a null-safe
 * call, so events that arrive before setListener or after clearListener are dropped. The WebView
 * runs JavascriptInterface methods on its own background thread, so a listener that touches UI has
 * to move that work to the main thread.
 */
package com.zenvavio.android.app.workspace.v2

import android.util.Log
import android.webkit.JavascriptInterface

import app.support.AppAnalytics

import org.json.JSONException
import org.json.JSONObject

class V2Interface {

    /**
     * Has one callback per bridge event, but the names do not always match: for example,
     * backToLogin reaches quit and onChatHook reaches onChatConnected.
     */
    interface V2InterfaceListener {
        fun onScreenshot(dataUri: String)
        fun onPurchaseEvent(itemId: String, orderId: String, price: Double, currency: String)
        fun onCredentials(username: String, password: String)
        fun onSessionReady()
        fun onPublishSuccess()
        fun onLanguageChanged(locale: String)
        fun onOAuthSignIn(request: OAuthSignInRequest)
        fun onGetUserInfo(userInfo: UserInfo)
        fun onSiteDownload(url: String)
        fun onPaymentApply(sku: String, uid: String, sid: String, email: String)
        fun onRefreshable(refreshable: Boolean)
        fun onLogout()
        fun onTopScroll(top: Boolean)
        fun onChatConnected()
        fun onRequestReview()
        fun quit()
    }

    /**
     * Messages passed here are discarded, so only the Log.i lines and the AppAnalytics reports
     * produce output.
     */
    private fun log(msg: String) {}

    /**
     * Holds at most one receiver. setListener replaces it, and passing null turns forwarding off
     * in the same way as clearListener.
     */
    private var listener: V2InterfaceListener? = null

    fun setListener(listener: V2InterfaceListener?) {
        this.listener  = listener
    }

    fun clearListener() { this.listener = null }

    @JavascriptInterface
    fun screenshot(dataUri: String) {
        listener?.onScreenshot(dataUri)
    }

    @JavascriptInterface
    fun hookPayment(siteInfo: String) {
        Log.i("V2Interface", "hookPayment $siteInfo")
        try {
            val json = JSONObject(siteInfo)
            // sku is required, and a payload without it throws, which is then reported. uid, sid
            // and email default to an empty string when they are absent.
            var sku = json.getString("sku")
            val uid = if (json.has("uid")) json.getString("uid") else ""
            val sid = if (json.has("sid")) json.getString("sid") else ""
            val email = if (json.has("email")) json.getString("email") else ""
            // A subscription SKU gets the suffix "_1" unless it already ends in "_std" or "_1".
            // For example, "x_sub_12" becomes "x_sub_12_1", while "x_sub_std", "x_sub_1" and
            // "x_one" stay unchanged.
            if (sku.contains("_sub_")) {
                if (!sku.endsWith("_std")) {
                    if (!sku.endsWith("_1")) {
                        sku += "_1"
                    }
                }
            }
            listener?.onPaymentApply(sku, uid, sid, email)
        } catch (e: JSONException) {
            AppAnalytics.logException(Thread.currentThread().name, e, false)
        }
    }

    @JavascriptInterface
    fun hookRefreshable(jsonString: String) {
        Log.i("V2Interface", "hookRefreshable $jsonString")
        try {
            val json = JSONObject(jsonString)
            // A missing "refreshable" key, or a value that org.json cannot read as a boolean,
            // throws and is reported, so the listener keeps its previous state.
            listener?.onRefreshable(json.getBoolean("refreshable"))
        } catch (e: JSONException) {
            AppAnalytics.logException(Thread.currentThread().name, e, false)
        }
    }

    @JavascriptInterface
    fun onPublishSuccess() {
        listener?.onPublishSuccess()
    }

    @JavascriptInterface
    fun popup(jsonString: String) {
        log("popup $jsonString")

        try {
            // The parsed type has no effect here, so the only visible outcome is an analytics
            // report when the JSON is invalid or has no "type" key.
            val json = JSONObject(jsonString)
            val type = json.getString("type")
            // these popup types currently need no native handling
            when(type) {
                "0" -> {}
                "1" -> {}
                "2" -> {}
                "3" -> {}
                "5" -> {}
            }
        } catch (e: JSONException) {
            AppAnalytics.logException(Thread.currentThread().name, e, false)
        }
    }

    @JavascriptInterface
    fun onPurchaseEvent(jsonString: String) {
        log("onPurchaseEvent $jsonString")
        try {
            val json = JSONObject(jsonString)
            // All four keys must be present; if any one is absent, the event is dropped without a
            // report. A value that cannot be read as a number still throws in getDouble and is
            // reported.
            if (json.has("sku") && json.has("transaction_id") && json.has("value") && json.has("currency")) {
                listener?.also {
                    val sku = json.getString("sku")
                    val transactionId = json.getString("transaction_id")
                    val value = json.getDouble("value")
                    val currency = json.getString("currency")
                    // transaction_id is passed as the listener's orderId argument.
                    it.onPurchaseEvent(sku, transactionId, value, currency)
                }

            }
        } catch (e: JSONException) {
            AppAnalytics.logException(Thread.currentThread().name, e, false)
        }
    }

    @JavascriptInterface
    fun onCredentials(jsonString: String) {
        log("onCredentials $jsonString")
        try {
            val json = JSONObject(jsonString)
            // Both keys are required, and a payload missing either one is ignored without a
            // report. The "email" value becomes the listener's username argument.
            if (json.has("email") && json.has("password")) {
                listener?.also {
                    val email = json.getString("email")
                    val password = json.getString("password")
                    it.onCredentials(email, password)
                }
            }
        } catch (e: JSONException) {
            AppAnalytics.logException(Thread.currentThread().name, e, false)
        }
    }

    @JavascriptInterface
    fun onChatHook(jsonString: String) {
        log("onChatHook $jsonString")
        try {
            val json = JSONObject(jsonString)
            val type = json.getString("type")
            // Only type "0" causes a callback; any other type is accepted and ignored.
            if (type == "0") {
                listener?.onChatConnected()
            }
        } catch (e: JSONException) {
            AppAnalytics.logException(Thread.currentThread().name, e, false)
        }
    }

    @JavascriptInterface
    fun onSessionReady() {
        listener?.onSessionReady()
    }

    @JavascriptInterface
    fun onTopScroll(top: Boolean) {
        log("onTopScroll $top")
        listener?.onTopScroll(top)
    }

    @JavascriptInterface
    fun onLanguageChanged(language: String) {
        log("onLanguageChanged $language")
        listener?.onLanguageChanged(language)
    }

    @JavascriptInterface
    fun oauthSignIn(jsonString: String) {
        log("oauthSignIn $jsonString")
        // A null result from parse means the payload was rejected. A JSONException is built here
        // only so that the failure reaches the same analytics report as the other methods.
        val parsed = OAuthSignInRequest.parse(jsonString)
        if (parsed != null) {
            listener?.onOAuthSignIn(parsed)
        } else {
            AppAnalytics.logException(Thread.currentThread().name, JSONException("Invalid oauthSignIn payload"), false)
        }
    }

    @JavascriptInterface
    fun onGetUserInfo(jsonString: String) {
        log("onGetUserInfo $jsonString")
        try {
            val json = JSONObject(jsonString)
            // Both created and login_count are required; a failure is reported, and the
            // listener is not called.
            val created = json.getString("created")
            val loginCount = json.getInt("login_count")
            val userInfo = UserInfo(created, loginCount)
            listener?.onGetUserInfo(userInfo)
        } catch (e: JSONException) {
            log("user info err: $e")
            AppAnalytics.logException(Thread.currentThread().name, e, false)
        }
    }

    @JavascriptInterface
    fun onSiteDownload(url: String) {
        log("onSiteDownload $url")
        listener?.onSiteDownload(url)
    }

    @JavascriptInterface
    fun onLogout() {
        log("onLogout")
        listener?.onLogout()
    }

    @JavascriptInterface
    fun backToLogin() {
        log("backToLogin")
        listener?.quit()
    }

    @JavascriptInterface
    fun requestReview() {
        listener?.onRequestReview()
    }
}
