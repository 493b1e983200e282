/*
 * Hosts a web editor in a WebView and bridges it to native features. The page calls into the
 * fragment through the JavaScript interface registered as androidInterface, and the fragment
 * answers by loading javascript: URLs or evaluating scripts. onViewCreated connects the WebView,
 * its client and its chrome client to this fragment, starts the loader animation and loads the URL
 * given to newInstance; onDestroyView removes those links again. When the page reports a ready
 * session, the fragment sends the FCM token and any deep-link data, then runs two chained billing
 * queries and pushes the resulting prices to the page; onPaymentApply later reads the same cached
 * product list to record a price and start the purchase flow. OAuth sign-in, site downloads,
 * permission results, review prompts and a second WebView that onBabel shows over the main one
 * follow the same pattern, with persistent flags and counters kept in the shared AppPreferences
 * singleton.
 */
package com.zenvavio.android.app.workspace.v2

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Html
import android.text.format.DateUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import app.billing.BillingProvider
import app.billing.SkuCatalog
import app.ui.binding.WebPageBinding
import app.dialog.AlertDialogs
import app.dialog.ReviewDialog
import app.imaging.ScreenshotSaveThread
import app.imaging.ScreenshotSaver
import iab.ValidationGetTask
import iab.VerifyFacebookOAuthTask
import iab.VerifyGoogleOAuthTask
import app.core.AppPreferences
import app.support.AppAnalytics
import app.support.BrowserLauncher
import app.support.DeviceInfo
import app.support.GoogleSignInHelper
import app.support.MemoryInfo

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.messaging.FirebaseMessaging
import com.zenvavio.android.BuildConfig
import com.zenvavio.android.R
import com.zenvavio.android.app.BaseActivity
import com.zenvavio.android.app.UriRouter
import com.zenvavio.android.service.LanguageService
import com.zenvavio.android.utils.FacebookSignInHelper

import org.json.JSONObject

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Implements three callback contracts: one for calls made by page script through V2Interface, one
 * for the file-chooser chrome client, and one for page-load events from V2WebViewClient. Most
 * callbacks post their work to the UI thread before touching views or the WebView.
 */
class V2Fragment : Fragment(),
    V2Interface.V2InterfaceListener,
    FileChooserChromeClient.ChromeClientHost,
    V2WebViewClient.WebViewListener {

    /**
     * Optional contract for the host activity. onReceivedError and onTimeout check whether the
     * activity implements it, and if so they hand errors and timeouts to the activity instead of
     * handling them here.
     */
    interface OnFragmentErrorListener {
        fun onFragmentError(errorCode: Int, description: CharSequence?)
        fun onFragmentTimeout()
    }

    /**
     * Set in onViewCreated and used as the baseline for every timing value sent to AppAnalytics,
     * so those timings measure elapsed time since the view was created.
     */
    private var mStartTime: Long = 0
    /**
     * Becomes true on the first onReceivedError. Nothing in this class sets it back to false.
     */
    private var webViewError: Boolean = false
    /**
     * Kept as a field, not a local, because onActivityResult must forward results to the same
     * helper that started the sign-in.
     */
    private var facebookSignInHelper: FacebookSignInHelper? = null
    /**
     * Non-null only between onCreateView and onDestroyView. Callers dereference it with !!, so
     * they must run while the view exists.
     */
    private var binding: WebPageBinding? = null
    /**
     * Assigned in onCreateView from the inflated layout. It is lateinit, so any access before that
     * throws.
     */
    lateinit var web: SdWebView
    /**
     * Both the client and the chrome client are created in onViewCreated. onDestroyView reads
     * them, so it depends on onViewCreated having run first.
     */
    private lateinit var client: V2WebViewClient
    private lateinit var chrome: FileChooserChromeClient
    private var jsInterface: V2Interface? = null
    /**
     * Supplied through onBillingManagerReady and set to null on logout, quit and view destruction.
     * Price queries and purchase flows are skipped while it is null.
     */
    private var mBillingProvider: BillingProvider? = null

    /**
     * Collects the results of both billing queries. queryProductDetails clears it before refilling
     * it, and onPaymentApply searches it by product id.
     */
    private val mProductDetailsList = arrayListOf<ProductDetails>()
    /**
     * Holds the animators started by animateLoader so onDestroyView can cancel them. They repeat
     * forever and would otherwise keep running after the view is gone.
     */
    private var loaderAnimators = listOf<ValueAnimator>()

    private var mPriceJs: String? = null
    /**
     * Counts the onSessionReady callbacks that were logged to analytics. It stops at 2, and after
     * that later callbacks disable the client timeout instead.
     */
    private var mSessionReadyCount = 0L

    /**
     * The only place that sets the billing provider. After a logout clears it, this method must be
     * called again before prices can be queried or purchases started.
     */
    fun onBillingManagerReady(billingProvider: BillingProvider) {
        mBillingProvider = billingProvider
    }

    /**
     * Overrides the framework Fragment getter so that every use of context in this class is the
     * host Activity. That is what lets code call runOnUiThread, intent and V2Activity casts
     * directly on context.
     */
    override fun getContext(): Activity {
        return activity
    }

    /**
     * Queries product details for one billing type and appends every row returned to
     * mProductDetailsList. When the query finishes, it runs executeWhenFinished. Nothing happens,
     * not even the runnable, if there is no billing provider or purchase handler.
     */
    private fun addProductRows(productIds: List<String>, billingType: String, executeWhenFinished: Runnable?) {
        val billingManager = mBillingProvider?.purchaseEventHandler

        // The runnable runs whether the response is an error, an empty list or a list of rows.
        // This keeps the chain in queryProductDetails moving, so prices are still pushed to the
        // page when one of the queries fails.
        billingManager?.queryProductDetailsAsync( billingType, productIds )
        { billingResult: BillingResult,
          queryResult: QueryProductDetailsResult ->

            log("queryProductDetailsAsync $billingType ${productIds.size} -> ${billingResult.responseCode} ${queryResult.productDetailsList.size}");

            val productDetailsList = queryResult.productDetailsList

            // Process the result
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                // A failed query leaves the cached list unchanged. Only the rows from the other
                // billing type end up in it.
                Log.w(
                    TAG, "Unsuccessful query for type: " + billingType +
                            ". Error code: " + billingResult
                )
            } else if (productDetailsList.isNotEmpty()) {
                // Add the list to global var if there are items.
                productDetailsList
                    .forEach { productDetails: ProductDetails ->
                        mProductDetailsList.add(productDetails)
                    }
            }

            // Execute runnable if supplied
            executeWhenFinished?.run()
        }
    }

    /**
     * Chains two queries: one-time products first, then subscriptions. Only after both have
     * returned does it build the price object and inject it into the page, so the page always gets
     * a single price push based on the combined list.
     */
    private fun queryProductDetails() {
        mProductDetailsList.clear()

        // one-time products first, then subscriptions, then hand the prices to the web app
        addProductRows(SkuCatalog.INSTANCE.getSkusForBillingType("inapp"), "inapp") {
            addProductRows(SkuCatalog.INSTANCE.getSkusForBillingType("subs"), "subs") {
                var productsJson = "["
                var currencyCode = ""
                // Each amount starts as the literal string "0" so the injected script always
                // contains numeric values. The plain ids below compare against "0" to tell whether
                // their slot has been filled yet.
                var proMonthly = "0"
                var proYearly = "0"
                var smartMonthly = "0"
                var smartYearly = "0"
                var proMonthlyStd = "0"
                var proYearlyStd = "0"
                var smartMonthlyStd = "0"
                var smartYearlyStd = "0"

                // Each product contributes one row to productsJson and at most one amount slot,
                // chosen by its id.
                for (productDetails in mProductDetailsList) {
                    val oneTimeOffer = productDetails.oneTimePurchaseOfferDetailsList?.firstOrNull()
                    val pricingPhase = productDetails
                        .subscriptionOfferDetails
                        ?.firstOrNull()
                        ?.pricingPhases
                        ?.pricingPhaseList
                        ?.firstOrNull()

                    // Uses the first one-time offer if there is one, otherwise the first pricing
                    // phase of the first subscription offer. A product with neither gets an empty
                    // price and 0 micros.
                    val price = oneTimeOffer?.formattedPrice ?: pricingPhase?.formattedPrice ?: ""
                    // This is overwritten on every pass, so the script carries the currency of the
                    // last product in the list. An empty list leaves it as "".
                    currencyCode = oneTimeOffer?.priceCurrencyCode ?: pricingPhase?.priceCurrencyCode ?: ""
                    val priceMicros = oneTimeOffer?.priceAmountMicros ?: pricingPhase?.priceAmountMicros ?: 0L
                    val period = pricingPhase?.billingPeriod ?: ""

                    val itemJson = """{"productId":"${productDetails.productId}",
                        "type":"${productDetails.productType}",
                        "price":"$price",
                        "title":"${productDetails.title}",
                        "price_currency_code":"$currencyCode",
                        "subscriptionPeriod":"$period"
},""".trimMargin()
                    productsJson += itemJson

                    // Converts micros to major units as a Float string. For example, 4,990,000
                    // micros becomes 4.99f, which gives "4.99".
                    val amount = (priceMicros.toFloat() / 1000000).toString()
                    // The ids ending in _1 always write their slot, while the plain ids write only
                    // while the slot is still "0". So the _1 value wins in either order: if the
                    // plain id comes first, _1 overwrites it, and if _1 comes first, the plain id
                    // is skipped. The _std ids always write their own slots, and the four 1y ids
                    // are left out of the amounts but still appear in productsJson.
                    when (productDetails.productId) {
                        "v2_smart_1y_std", "v2_pro_1y_std", "v2_pro_1y", "v2_smart_1y" -> {}
                        "v2_sub_pro_yearly" -> if (proYearly == "0") proYearly = amount
                        "v2_sub_pro_monthly_std" -> proMonthlyStd = amount
                        "v2_sub_pro_yearly_1" -> proYearly = amount
                        "v2_sub_smart_yearly_1" -> smartYearly = amount
                        "v2_sub_pro_monthly" -> if (proMonthly == "0") proMonthly = amount
                        "v2_sub_smart_monthly_std" -> smartMonthlyStd = amount
                        "v2_sub_smart_monthly" -> if (smartMonthly == "0") smartMonthly = amount
                        "v2_sub_pro_monthly_1" -> proMonthly = amount
                        "v2_sub_smart_yearly_std" -> smartYearlyStd = amount
                        "v2_sub_smart_monthly_1" -> smartMonthly = amount
                        "v2_sub_smart_yearly" -> if (smartYearly == "0") smartYearly = amount
                        "v2_sub_pro_yearly_std" -> proYearlyStd = amount
                    }
                }

                // The guard on price.fairdif.currency means that when no product came back
                // (currencyCode is ""), mobileReqSetPrice is never called. The call also depends
                // on the page having defined that function.
                val js = """javascript:(function(){
  var price = {
    fairdif: {
      currency:"$currencyCode",
      amount:{
        pro:{m: $proMonthly, y: $proYearly},
        business:{m: $smartMonthly, y: $smartYearly}
      }
    },
    standard: {
      currency:"$currencyCode",
      amount:{
        pro:{m: $proMonthlyStd, y: $proYearlyStd},
        business:{m: $smartMonthlyStd, y: $smartYearlyStd}
      }
    }
  };

  if (price.fairdif.currency && typeof mobileReqSetPrice === 'function') {
    mobileReqSetPrice(price);
  }
})();""".trimIndent()
                mPriceJs = js
                // The billing callback may not run on the main thread, and WebView calls must be
                // made on the UI thread, so the load is posted there.
                activity.runOnUiThread {
                    web.loadUrl(js)
                }
            }
        }
    }

    // logging is disabled
    private fun log(message: String) {}

    /**
     * Reports whether any load error has arrived since the fragment was created, as recorded by
     * onReceivedError.
     */
    fun hasError(): Boolean {
        return webViewError
    }

    /**
     * Navigates to about:blank, then clears the disk cache as well (the true argument), the back
     * history and any child views. onClose runs this before finishing the activity.
     */
    fun loadBlank() {
        web.loadUrl(ABOUT_BLANK)
        web.clearCache(true)
        web.clearHistory()
        web.removeAllViews()
        log("loadBlank")
    }

    fun loadUrl(url: String) {
        web.loadUrl(url)
        log("loadUrl: $url")
    }

    /**
     * Hides the main WebView and loads the given URL in the binding's second WebView. The content
     * overlay stays visible until that WebView's onPageFinished, set up in initBabel, hides it
     * again.
     */
    override fun onBabel(url: String) {
        activity.runOnUiThread {
            log("onBabel $url")
            binding!!.contentLayout.visibility = View.VISIBLE
            web.visibility = View.GONE
            binding!!.webView.loadUrl(url)
            binding!!.webView.visibility = View.VISIBLE
        }
    }

    /**
     * Fetches the FCM registration token and, if that succeeds, passes it to the page's
     * saveDeviceToken with chat_flag 1. If fetching the token fails, nothing is injected and
     * nothing is logged to analytics.
     */
    override fun onChatConnected() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task: Task<String?> ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed onChatConnected", task.exception)
                    return@OnCompleteListener
                }

                // Get new FCM registration token
                val token = task.result

                val js = """javascript:(function(){
            var obj = {
                mobile_device:"${Build.MODEL}",
                token_id:"$token",
                chat_flag: 1,
                device_type:"android"
            };
            if ( typeof(saveDeviceToken) === 'function' ) {
                saveDeviceToken( obj );
            }
})();""".trimIndent()
                log("onChatConnected $js");

                activity.runOnUiThread {
                    web.loadUrl(js)
                    // GA
                    AppAnalytics.logTiming(GA_CATEGORY_V2, System.currentTimeMillis() - mStartTime, GA_ACTION_CHAT_CONNECTED, "")
                    // Reads the system setting for whether this app's notifications are enabled
                    // and logs it as "yes" with 1 or "no" with 0.
                    val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
                    AppAnalytics.logEvent(GA_CATEGORY_V2, GA_ACTION_NOTI_ENABLED, if (enabled) "yes" else "no", if (enabled) 1L else 0L)
                }
            })
        // end firebase messaging

    }

    /**
     * Blanks the WebView and clears its caches before finishing the host activity. The timeout
     * dialog's negative button also comes through here.
     */
    override fun onClose() {
        log("chrome closed")
        loadBlank()
        activity?.finish()
    }

    /**
     * Inflates the binding and finds the main WebView by id inside its root. The binding stays
     * alive so the overlay, the second WebView and the loader frame can be reached later.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = WebPageBinding.inflate(inflater, container, false)
        val view  = binding!!.rootView
        web = view.findViewById<SdWebView>(R.id.sd_web_view)

        return view
    }

    /**
     * Stores the credentials with the market string and records a sign-up event. Both happen on
     * the UI thread.
     */
    override fun onCredentials(email: String, password: String) {
        activity.runOnUiThread {
            log("saveCredentials")
            saveCredentials(email, password)

            AppAnalytics.logSignUp()
        }
    }

    /**
     * Detaches the JS interface, the clients and the billing provider before the view is released,
     * so callbacks that arrive later cannot reach this fragment's views. It also cancels the
     * infinite loader animators.
     */
    override fun onDestroyView() {
        jsInterface?.clearListener()
        loaderAnimators.forEach { it.cancel() }

        binding = null
        jsInterface = null
        mBillingProvider = null
        client.listener = null
        chrome.setHost(null)
        web.webChromeClient = null

        super.onDestroyView()
    }

    /**
     * Sets the review-eligible flag once an account meets all three thresholds. When the flag is
     * already set, it returns at once.
     */
    override fun onGetUserInfo(userInfo: UserInfo) {
        log("user info " + userInfo)

        if (preference.isDialogReviewable ) return

        try {
            // Expects server timestamps such as "2024-01-05 13:20:00". Input that does not parse
            // throws a ParseException, which the catch below absorbs, and no flag is changed.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val userCreatedDate: Date? = dateFormat.parse(userInfo.created)

            userCreatedDate?.let {
                val currentDate = Date()
                // Integer division drops partial days. An account created 6.9 days ago counts as 6
                // days and does not pass the check below.
                val daysSinceCreation = (currentDate.time - it.time) / DateUtils.DAY_IN_MILLIS

                log("User created $daysSinceCreation days ago, login: ${userInfo.loginCount}, " +
                    "publish: ${preference.publishCount}")

                // Requires at least 7 whole days since creation, at least 7 logins and at least 3
                // publishes. For example, 10 days, 8 logins and 3 publishes sets the flag, while
                // 10 days, 8 logins and 2 publishes does not.
                if (daysSinceCreation > 6 && userInfo.loginCount > 6 &&
                    preference.publishCount > 2) {
                    log("Review dialog (instead of createReviewDialog) is now reviewable")
                    preference.setDialogReviewable(true)
                }
            } ?: run {
                log("Could not parse created date: ${userInfo.created}, falling back to login count only")
            }
        } catch (e: Exception) {
            log("Error parsing user creation date: ${e.message}")
        }
    }

    /**
     * Maps the page's language code to an app locale, saves it in preferences and, when the host
     * is V2Activity, applies it. For example, "id" becomes "in", "zh-tw" becomes "zh-TW", which
     * gives Locale("zh","TW"), "uk" becomes "ru", and "fr" passes through unchanged as
     * Locale("fr").
     */
    override fun onLanguageChanged( language: String ) {
        var lang = language
        when ( lang ) {
            "id" -> {
                lang = "in" // legacy code for Indonesian
            }
            "zh-tw" -> {
                lang = "zh-TW"
            }
            "be", "hy", "ka", "kk", "uk", "uz" -> {
                // russian fallback
                lang = "ru"
            }
        }

        log("onLanguageChanged $lang")
        // The preference is saved for every host, but the default locale and activity update below
        // only happen inside V2Activity.
        preference.language = lang

        if ( context is V2Activity ) {
            val locale: Locale
            if (lang == "zh-CN") {
                locale = Locale("zh", "CN")
            } else if (lang == "zh-TW") {
                locale = Locale("zh", "TW")
            } else {
                locale = Locale( lang )
            }
            Locale.setDefault(locale)

            (context as V2Activity).updateLocale( locale )
        }
    }

    /**
     * Hides the overlay and injects the bundled js/android.js into the page after every finished
     * load, so the page's native helpers are defined again after each navigation.
     */
    override fun onLoaded(url: String) {
        activity.runOnUiThread {
            binding!!.contentLayout.visibility = View.GONE

            log("onLoaded $url")

            log("Cookies for $url: " + CookieManager.getInstance().getCookie(url))

            loadInAppJavascript()
        }
    }

    /**
     * Touches the view directly without posting to the UI thread, so it relies on the client
     * calling it on that thread.
     */
    override fun onLoading(url: String?) {
        binding!!.contentLayout.visibility = View.VISIBLE

        log("onLoading $url")
    }

    /**
     * Same steps as quit: clears the billing provider so the next login has to supply a new one,
     * finishes the activity, logs session time and resets all three social login flags.
     */
    override fun onLogout() {
        activity.runOnUiThread {
            mBillingProvider = null // when logout, we need to update mBillingProvider at the next login
            activity.finish()
            AppAnalytics.logTiming(GA_CATEGORY_V2, System.currentTimeMillis() - mStartTime, GA_ACTION_QUIT, "")

            // Clear social login flags on logout
            preference.isGoogleLoginEnabled = false
            preference.isFacebookLoginEnabled = false
            preference.isAppleLoginEnabled = false
        }
    }

    /**
     * MemoryInfo values are only passed to the local log method.
     */
    override fun onLowMemory() {
        super.onLowMemory()

        val info = MemoryInfo()
        val used = info.usedMemory
        val free = info.freeMemory
        log("onLowMemory used:$used available:$free")
    }

    /**
     * Chooses a native sign-in path by matching the provider name case-insensitively. The "google"
     * and "facebook" branches get a token and send it to the server for verification; the "apple"
     * branch fetches a URL and opens it in the browser. Any other provider is ignored.
     */
    override fun onOAuthSignIn(request: OAuthSignInRequest) {
        log("onOAuthSignIn ${request.provider}, type: ${request.type}, uid: ${request.uid}, btnType: ${request.btnType}")
        // The server language code from this service is sent with the verification request on both
        // token-based paths.
        val languageService = LanguageService( activity )

        // Handle OAuth based on provider
        when {
            // The flow type is saved before the native account picker opens, so it is already
            // stored while the sign-in is in progress.
            request.provider.equals("google", ignoreCase = true) -> {
                // Native Google Sign-In

                // Save OAuth flow type for this session
                preference.setOauthFlow("google", request.type)

                val googleSignInHelper = GoogleSignInHelper(activity)
                googleSignInHelper.signInWithAllAccounts(object : GoogleSignInHelper.SignInCallback {
                    override fun onSuccess(email: String, idToken: String, nonce: String) {
                        log("Google Sign-In successful for: $email")
                        verifyGoogleOAuthLogin(idToken, nonce, languageService.serverLanguage(), request)
                    }

                    // A null error is reported to the page as "cancelled". All script error
                    // reports also hide the page's loader icon.
                    override fun onError(error: String?) {
                        log("Google Sign-In error: $error")
                        activity.runOnUiThread {
                            val errorParam = UriRouter.escapeForScript(error ?: "cancelled")
                            web.evaluateJavascript("if(window.onOAuthSignInError) window.onOAuthSignInError('$errorParam');$('#sd-editor-loader-icon').hide();", null)
                        }
                    }

                    override fun onNotConfigured() {
                        log("Google Sign-In configuration error")
                        activity.runOnUiThread {
                            web.evaluateJavascript("if(window.onOAuthSignInError) window.onOAuthSignInError('configuration');$('#sd-editor-loader-icon').hide();", null)
                        }
                    }
                })
            }
            // The helper needs a ComponentActivity host, and the cast throws if the activity is
            // not one.
            request.provider.equals("facebook", ignoreCase = true) -> {
                // Save OAuth flow type for this session
                preference.setOauthFlow("facebook", request.type)

                // Native Facebook Sign-In
                facebookSignInHelper = FacebookSignInHelper(activity as ComponentActivity)
                facebookSignInHelper!!.signIn(object : FacebookSignInHelper.SignInCallback {
                    override fun onSuccess(token: String, nonce: String?) {
                        log("Facebook Sign-In successful")
                        verifyFacebookOAuthLogin(token, nonce, languageService.serverLanguage(), request)
                    }

                    override fun onError(error: String?) {
                        log("Facebook Sign-In error: $error")
                        activity.runOnUiThread {
                            // Returns early if the fragment has been detached, because showing a
                            // dialog needs the fragmentManager of an attached fragment.
                            if (!isAdded) return@runOnUiThread

                            // Handle email required error with alert dialog
                            if (FacebookSignInHelper.isDenyEmailOrDifferentUser(error)) {
                                AlertDialogs.newInstanceWithMessageId(R.string.oauth_email_required).show(fragmentManager, "FacebookEmailRequired")
                                web.evaluateJavascript("$('#sd-editor-loader-icon').hide();", null)
                            } else {
                                val errorParam = UriRouter.escapeForScript(error ?: "cancelled")
                                web.evaluateJavascript("if(window.onOAuthSignInError) window.onOAuthSignInError('$errorParam');$('#sd-editor-loader-icon').hide();", null)
                            }
                        }
                    }
                })
            }
            // Unlike the other branches, the flow type is only saved once the server returns a
            // URL, so a failed fetch leaves the stored flow unchanged.
            request.provider.equals("apple", ignoreCase = true) -> {
                // Apple: fetch the OAuth URL and open it in the browser
                val queryParams = ValidationGetTask.UrlParams(
                    request.type,
                    request.uid,
                    request.btnType,
                    request.returnUrl
                )
                val getOAuthTask = ValidationGetTask(activity, queryParams, object : ValidationGetTask.Callback {
                    override fun onSuccess(oAuthUrl: String) {
                        log("Apple Sign-In URL received: $oAuthUrl")
                        activity.runOnUiThread {
                            // Save OAuth flow type for this session
                            preference.setOauthFlow("apple", request.type)
                            // The result comes back outside this WebView. Any error stored for the
                            // page is delivered in onResume through deliverPendingOAuthWebError.
                            BrowserLauncher.INSTANCE.openUrl(activity, oAuthUrl)
                        }
                    }

                    override fun onError(error: String?) {
                        log("Apple Sign-In error: $error")
                        activity.runOnUiThread {
                            // Escapes single quotes, turns newlines into \n and drops carriage
                            // returns so the message can sit inside a single-quoted script string.
                            // A null error becomes "error".
                            val errorParam = error?.replace("'", "\\'")?.replace("\n", "\\n")?.replace("\r", "") ?: "error"
                            web.evaluateJavascript("if(window.onOAuthSignInError) window.onOAuthSignInError('$errorParam');$('#sd-editor-loader-icon').hide();", null)
                        }
                    }
                })
                getOAuthTask.execute()
            }
            else -> {
                // Unknown provider - not supported
                log("OAuth provider not supported: ${request.provider}")
            }
        }
    }

    /**
     * Tells the page through r2c_info.sendCSIFromApp(false) that the app is going to the
     * background. The typeof guard makes this do nothing on pages without r2c_info, and onResume
     * sends true.
     */
    override fun onPause() {
        web.loadUrl("javascript:if(typeof(r2c_info) !== 'undefined') r2c_info.sendCSIFromApp(false)")

        super.onPause()
        log("onPause")
    }

    /**
     * Stores the ids and email, records the price of the chosen product from the cached list, then
     * starts the store purchase flow.
     */
    override fun onPaymentApply(sku: String, uid: String, sid: String, email: String) {
        // Any sku containing "sub" is a subscription. For example, "v2_sub_pro_monthly" gives
        // "subs", while "v2_pro_1y" gives "inapp".
        val type = if (sku.contains("sub")) "subs" else "inapp"
        log("onPaymentApply $sku -> $sid ($type)")
        val preference = preference
        preference.userId = uid
        preference.siteId = sid
        // An empty email leaves the previously stored address in place.
        if (email.isNotEmpty()) {
            preference.registeredEmail = email
        }

        // Looks for the first cached product with a matching id. If the list has not loaded yet or
        // holds no match, purchasingPrice and paymentInfoJson keep their old values, but the
        // purchase flow below still starts.
        for (productDetails in mProductDetailsList) {
            if (productDetails.productId != sku) continue

            val ppd = productDetails.oneTimePurchaseOfferDetailsList?.firstOrNull()
            val oto_pricing_phase = productDetails
                .subscriptionOfferDetails
                ?.firstOrNull()
                ?.pricingPhases
                ?.pricingPhaseList
                ?.firstOrNull()
            val cur_value =
                if (ppd != null) {
                    ppd.priceAmountMicros
                } else if (oto_pricing_phase != null) {
                    oto_pricing_phase.priceAmountMicros
                } else {
                    0L
                }

            val cur_code = ppd?.priceCurrencyCode ?: oto_pricing_phase?.priceCurrencyCode ?: ""

            // For example, 12,990,000 micros gives 12.99, and with currency "USD" purchasingPrice
            // becomes "USD 12.99".
            var value = cur_value.toDouble() / 1000000L
            val code = cur_code
            val priceTotalStr = "$value"

            preference.purchasingPrice = "$code $priceTotalStr"

            // Saves a payment record with an empty transactionId and a numeric price for later
            // use.
            val mJsonStr = """{
                    "transactionId":"",
                    "affiliation":"V2",
                    "title":"payment",
                    "sku":"$sku",
                    "type":"$type",
                    "price":$value,
                    "currency":"$code"
                    }
                """.trimMargin()

            preference.paymentInfoJson = mJsonStr
            log("v2PurchasingPrice $mJsonStr")

            break
        }

        // Does nothing when there is no billing provider, for example after a logout.
        mBillingProvider?.purchaseEventHandler?.initiatePurchaseFlow(sku, type)

        // GA
        AppAnalytics.logTiming(GA_CATEGORY_V2, System.currentTimeMillis() - mStartTime, GA_ACTION_PAYMENT_APPLY, sku)
    }

    /**
     * Increments the stored publish count, logs it with the elapsed session time, then may prompt
     * for a review.
     */
    override fun onPublishSuccess() {
        preference.incrementPublishCount()
        val publishCount = preference.publishCount
        log("onPublishSuccess $publishCount")
        // GA
        AppAnalytics.logPublish(publishCount, System.currentTimeMillis() - mStartTime)

        // The prompt only appears once onGetUserInfo has marked the account as review-eligible.
        onRequestReview()
    }

    /**
     * Logged on the UI thread, and only when the host is V2Activity.
     */
    override fun onPurchaseEvent(sku: String, transactionId: String, value: Double, currency: String) {
        if (context is V2Activity) {
            context.runOnUiThread {
                AppAnalytics.logPurchase(context, sku, transactionId, value, currency, "V2")
            }
        }
    }

    /**
     * Records the error for hasError and forwards the code and description to the activity if it
     * implements OnFragmentErrorListener.
     */
    override fun onReceivedError(errorCode: Int, description: CharSequence?) {
        webViewError = true // hasError()

        // tell ui
        if (activity is OnFragmentErrorListener) {
            (activity as OnFragmentErrorListener).onFragmentError(errorCode, description)
        }
    }

    override fun onRefreshable(refreshable: Boolean) {
        if (context is V2Activity) {
            context.runOnUiThread {
                (context as V2Activity).setRefreshable( refreshable )
            }
        }
    }

    override fun onReload() {
        web.reload()
    }

    /**
     * Handles the two request codes this fragment uses and passes all others on to the superclass.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        when (requestCode) {
            // storage and camera permissions for the file chooser
            1202 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    log("permission was granted")
                } else {
                    log("permission denied")
                }
                // The chooser is resumed whether the permission was granted or denied, so it can
                // continue either way.
                chrome.onPermissionsResult()
            }
            DOWNLOAD_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    log("permission was granted")
                    // Retry the download that was pending
                    val savedUrl = preference.siteDownloadUrl
                    if (savedUrl != null) {
                        onSiteDownload(savedUrl)
                        // Cleared after the retry so a later grant does not start the same
                        // download again.
                        preference.siteDownloadUrl = null
                    }
                } else {
                    log("permission denied")
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Opens the in-app review flow only when the eligibility flag is set. Otherwise it just logs
     * the publish count.
     */
    override fun onRequestReview() {
        if( preference.isDialogReviewable ) {
            showFeedbackDialog()
        } else {
            log("publish " + preference.publishCount)
        }
    }

    /**
     * Delivers any stored OAuth error, tells the page the app is in the foreground and, for
     * V2Activity hosts, checks whether a fully loaded page actually has content.
     */
    override fun onResume() {
        super.onResume()
        log("onResume")

        // Runs first so that an error saved while the browser was in front reaches the page as
        // soon as it is visible again.
        deliverPendingOAuthWebError()

        web.loadUrl("javascript:if(typeof(r2c_info) !== 'undefined') r2c_info.sendCSIFromApp(true)")

        if (activity is V2Activity) {
            // When resuming, check if WebView content loaded successfully
            if (web.progress == 100) {
                // The page finished loading, but check if it has any content
                val js = """javascript:(function(){
            setTimeout(function() {
                if (typeof sd_data !== 'undefined') {
                    console.log("sd_data");
                } else {
                    console.log("sd_data is undefined");
                    androidInterface.backToLogin();
                }
            }, 3000);
})();"""
                // When progress is 100, this waits 3 seconds and then calls
                // androidInterface.backToLogin() if the page has not defined sd_data. That is how
                // a finished load with no content is sent back to login.
                web.loadUrl(js)
            }
        }
    }

    /**
     * Reads and consumes a stored OAuth error message and passes it, escaped, to the page's
     * onOAuthSignInError. When nothing is stored, it returns without touching the page.
     */
    private fun deliverPendingOAuthWebError() {
        val message = preference.consumeOauthWebError() ?: return
        log("deliverPendingOAuthWebError: $message")
        val escapedMessage = UriRouter.escapeForScript(message)
        web.evaluateJavascript("if(window.onOAuthSignInError) window.onOAuthSignInError('$escapedMessage');$('#sd-editor-loader-icon').hide();", null)
    }

    /**
     * Hands the data URI to a worker thread so the image is saved away from the calling thread.
     */
    override fun onScreenshot(dataUri: String) {
        // Execute the thread with proper arguments
        ScreenshotSaveThread(ScreenshotSaver(activity), dataUri).start()
    }

    /**
     * Runs each time the page reports a ready session. It sends the FCM token and any deep-link
     * data, may start the price query, and counts calls to decide between logging to analytics and
     * disabling the timeout.
     */
    override fun onSessionReady() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task: Task<String?> ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed onSessionReady", task.exception)
                    return@OnCompleteListener
                }

                // Get new FCM registration token
                val token = task.result

                // from deep link
                val intent = context.intent
                // Reads the deep-link payload from the activity's launch intent.
                val dat = intent.getStringExtra("dat")
                // JSONObject.quote turns the payload into a quoted JS string literal that the page
                // then parses. Without the extra, linkData is null and sdTrigger is not called.
                val linkDataJs = if (dat != null) "JSON.parse(${JSONObject.quote(dat)})" else "null"
                val json = """javascript:(function(){
            var obj = {
                mobile_device:"${Build.MODEL}",
                token:"$token"
            };
            var str = JSON.stringify(obj);
            if ( typeof(mobileReqStartAndroid) === 'function' ) {
                mobileReqStartAndroid( str );
            }

            var linkData = $linkDataJs;
            if (linkData != null)
                sdTrigger(linkData);
})();""".trimIndent()
                activity.runOnUiThread {
                    web.loadUrl(json)

                    // fetch price for purchase
                    if (mBillingProvider != null) {
                        // Prices are only queried when a billing provider is set and the market
                        // resource string is "Google".
                        if (getString(R.string.android_market) == "Google") {
                            queryProductDetails()
                        }
                    }

                    // GA, only 2 times
                    if (mSessionReadyCount < 2L) {
                        // The first two calls log analytics with counts 1 and 2. Every call from
                        // the third on skips logging and turns off the client's load timeout.
                        mSessionReadyCount++
                        AppAnalytics.logSessionReady(System.currentTimeMillis() - mStartTime, mSessionReadyCount)
                    } else {
                        // webview is already ready, disable timeout
                        client.disableTimeout()
                    }
                }
            })
        // end firebase messaging
    }

    /**
     * Shows the custom rating dialog at most once at a time: if a fragment tagged "reviewDialog"
     * already exists, it returns.
     */
    private fun createReviewDialog() {
        val fragmentManager = fragmentManager
        val fragment = fragmentManager.findFragmentByTag("reviewDialog")
        log("createReviewDialog $fragment")
        if (fragment != null) {
            return
        }

        ReviewDialog.newInstance { view: View ->
            when (view.id) {
                R.id.button1 -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The market resource string chooses the store link, and any unknown value
                    // falls back to the generic appstore_url.
                    val urlRes = when (getString(R.string.android_market)) {
                        "Yandex" -> R.string.yandex_store_base_url
                        "Samsung" -> R.string.samsung_store_base_url
                        "Amazon" -> R.string.amazon_market_base_url
                        "Google" -> R.string.google_play_base_url
                        else -> R.string.appstore_url
                    }
                    intent.data = Uri.parse(getString(urlRes))
                    startActivity(
                        Intent.createChooser(
                            intent,
                            getString(R.string.choose_title)
                        )
                    )

                    // update preference
                    preference.setDialogReviewed(true)
                }
                // Opens an email composer addressed to the feedback address, with a device
                // description as HTML in the body. The cast requires the host to be a
                // BaseActivity.
                R.id.button2 -> {
                    val diag = DeviceInfo(context)
                    val activity = context as BaseActivity

                    val emailIntent = Intent(
                        Intent.ACTION_SENDTO,
                        Uri.parse("mailto:")
                    )
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SimDif")
                    emailIntent.putExtra(
                        Intent.EXTRA_EMAIL,
                        arrayOf(getString(R.string.feedback_email_address))
                    )
                    emailIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        Html.fromHtml(
                            diag.describe(activity.isMobileDataConnection())
                                    + "<br><br>&nbsp;&nbsp;"
                        )
                    )
                    startActivity(
                        Intent.createChooser(
                            emailIntent,
                            getString(R.string.email_chooser_title)
                        )
                    )
                }
            }
        }.show(
            fragmentManager,
            "reviewDialog"
        )
    }

    /**
     * Shows Google Play in-app review dialog.
     * Handles all error cases internally without user notification
     */
    private fun showFeedbackDialog() {
        // Requests review info first, then launches the flow with it. Analytics is logged only
        // when the launch task succeeds, and failures in either task are only passed to the local
        // log method. The try block only covers exceptions thrown while the flow is being created
        // and requested.
        try {
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task: Task<ReviewInfo?> ->
                if (task.isSuccessful) {
                    // We got the ReviewInfo object
                    val reviewInfo = task.result!!
                    val flow = manager.launchReviewFlow(activity, reviewInfo)
                    flow.addOnCompleteListener { flowTask: Task<Void?> ->
                        if (flowTask.isSuccessful) {
                            log("FeedbackDialog: Review flow completed successfully")
                            AppAnalytics.logReviewPopup()
                        } else {
                            val exception = flowTask.exception
                            log("FeedbackDialog: Review flow failed: ${exception?.message}")
                        }
                    }
                } else {
                    // There was some problem, log the error but don't notify user
                    val exception = task.exception
                    log("FeedbackDialog: Error requesting review flow: ${exception?.message}")
                }
            }
            log("FeedbackDialog: In-app review flow started")
        } catch (e: Exception) {
            // Handle any unexpected errors gracefully
            log("FeedbackDialog: Error starting review flow: ${e.message}")
        }
    }

    /**
     * Queues a zip download of the site with DownloadManager. On API 23 to 28 without storage
     * permission, it saves the URL, asks for the permission and returns;
     * onRequestPermissionsResult then calls this method again with the saved URL.
     */
    override fun onSiteDownload(url: String) {
        // Check if we need WRITE_EXTERNAL_STORAGE permission (Android 6.0 to 9; from Android 10
        // the download manager needs none)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                log("onSiteDownload: requestPermissions")
                requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), DOWNLOAD_PERMISSION_REQUEST_CODE)
                preference.siteDownloadUrl = url  // Save URL to retry after permission is granted
                return
            }
        }

        // download
        val source = Uri.parse(url)
        // The filename comes from the name query parameter. For example, a URL ending in
        // ?name=site.zip saves "site.zip" in Downloads.
        val filename = source.getQueryParameter("name")

        // let system download via notification bar
        val request = DownloadManager.Request(source)
        request.setMimeType("application/zip")

        // get cookies if necessary
        val cookieManager = CookieManager.getInstance()
        // The WebView's cookies for this URL are copied onto the request so the download server
        // sees the same session as the page.
        val cookies = cookieManager.getCookie(url)

        request.addRequestHeader("cookie", cookies)

        // ask the server for a zip file
        request.addRequestHeader("Accept", "application/zip")

        request.setDescription("Downloading")
        request.setTitle(filename)
        request.allowScanningByMediaScanner()

        // let user know downloading
        request.setNotificationVisibility( DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED )

        // enqueue and setting the destination can throw IllegalStateException or
        // SecurityException. Either one ends the attempt with no download queued and nothing shown
        // to the user.
        try {
            // save it
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)

            // get download service and enqueue file
            val manager = web.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
        } catch (e: IllegalStateException) {
            log("Download failed $e")
            return
        } catch (e: SecurityException) {
            log("Download failed $e")
            return
        }

        log("Downloading $filename")
    }

    /**
     * The cast requires a BaseActivity host. An activity that implements the error listener
     * handles the timeout itself. Otherwise a foreground, online activity shows a dialog, and if
     * neither applies only an analytics event is sent.
     */
    override fun onTimeout() {
        val activity = activity as BaseActivity

        if (activity is OnFragmentErrorListener) {
            activity.onFragmentTimeout()

        } else if (activity.isInForeground() && activity.isOnline()) {
            // The positive button reloads the page. Any other button closes it through onClose,
            // which blanks the WebView and finishes the activity.
            AlertDialogs.newInstance(
                R.string.loading_timeout,
                R.string.network,
                R.string.retry,
                0,
                null
            ) { _: DialogInterface?, which: Int ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onReload()
                } else {
                    onClose()
                }
            }.show(fragmentManager, "LoadingTimeout")

        } else {
            AppAnalytics.logEvent(GA_CATEGORY_V2, GA_ACTION_WEBVIEW_TIMEOUT, "", 0L)
        }
    }

    /**
     * Forwards whether the page is scrolled to the top to V2Activity on the UI thread.
     */
    override fun onTopScroll(top: Boolean) {
        if (context is V2Activity) {
            context.runOnUiThread {
                (context as V2Activity).setAtTop( top )
            }
        }
    }

    /**
     * Clears the WebView cache and history at every trim level, not only at the severe ones.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        val info = MemoryInfo()
        val used = info.usedMemory
        val free = info.freeMemory
        log("onTrimMemory level:$level used:$used available:$free")

        web.clearCache(true)
        web.clearHistory()
    }

    /**
     * Sets up the WebView in order: the JS bridge first so pages can call androidInterface, then
     * settings, user agent, clients and the second WebView. Only after that does it start timing,
     * animate the loader and load the first URL.
     */
    @SuppressLint("JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface", "ObsoleteSdkInt")
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        jsInterface = V2Interface()
        jsInterface!!.setListener(this)
        // The page reaches this object as window.androidInterface, which is also the name the
        // watchdog script in onResume calls.
        web.addJavascriptInterface(jsInterface!!, "androidInterface")

        web.settings.run {
            setLoadsImagesAutomatically(true)
            javaScriptEnabled = true  // use js defined in js folder
            setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK) // use cache if available, else network
            allowFileAccess = true
            domStorageEnabled = true
        }

        // support zoom
        web.settings.run {
            textZoom = 100
            // This assignment replaces the LOAD_CACHE_ELSE_NETWORK mode set just above, so the
            // main WebView ends up with LOAD_NO_CACHE.
            cacheMode = WebSettings.LOAD_NO_CACHE
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        // high render priority
        web.settings.run {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                setRenderPriority(WebSettings.RenderPriority.HIGH)
            }
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                setRenderPriority(WebSettings.RenderPriority.HIGH)
            }
        }

        // Enable hardware acceleration for smoother rendering
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            web.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        web.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        // debugger ---------------------------------------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page content is turned on only in debug builds.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        }
        // ------------------------------------------------

        // useragent
        val device = DeviceInfo(context)
        val ua = web.settings.userAgentString
        val appinfo = device.appInfo
        // Appends the app info to the default user agent so the server can tell requests from this
        // app apart.
        web.settings.userAgentString = ua + appinfo

        // create WebViewClient and WebChromeClient
        client = V2WebViewClient()
        // The client and chrome client get this fragment as their listener and host. onDestroyView
        // clears both links again.
        web.webViewClient = client
        client.listener = this

        chrome = FileChooserChromeClient()
        web.webChromeClient = chrome
        chrome.setHost(this)

        // Babel
        initBabel()

        // Timing starts only after setup, so the analytics durations do not include WebView
        // configuration.
        mStartTime = System.currentTimeMillis()

        // animate circle progress
        animateLoader(binding!!.overlayBinding.frame)

        // The initial URL is loaded only when the view is created fresh. On a restore with saved
        // state, nothing is loaded here.
        if (savedInstanceState == null) {
            if (arguments != null && arguments!!.containsKey(URL)) {
                val url = arguments!!.getString(URL)
                if (url != null) {
                    loadUrl(url)
                }
            }

            // debug
            log("onViewCreated " + web.isHardwareAccelerated)
        }
    }

    /**
     * Same steps as onLogout, used when the page asks the app to quit.
     */
    override fun quit() {
        activity.runOnUiThread {
            mBillingProvider = null // when logout, we need to update mBillingProvider at the next login
            activity.finish()
            AppAnalytics.logTiming(GA_CATEGORY_V2, System.currentTimeMillis() - mStartTime, GA_ACTION_QUIT, "")

            // Clear social login flags on logout
            preference.isGoogleLoginEnabled = false
            preference.isFacebookLoginEnabled = false
            preference.isAppleLoginEnabled = false
        }
    }

    /**
     * Asks for storage and camera access with code 1202, which onRequestPermissionsResult matches.
     * Below API 23 nothing is requested.
     */
    override fun requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA), 1202)
        }
    }

    /**
     * Posts the overlay change to the UI thread, so it can be called from any thread while the
     * view exists.
     */
    fun setCircleLoading(on: Boolean) {
        context.runOnUiThread {
            binding!!.contentLayout.visibility = if (on) View.VISIBLE else View.GONE
        }
    }

    /**
     * Uses Log.d directly, so unlike the local log method this message is actually written.
     */
    override fun setProgress(progress: Int) {
        Log.d(TAG, "chrome progress: " + progress + " " + web.url)
    }

    /**
     * Results of activities started here come back through onActivityResult.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        log("start act: $requestCode")
    }

    /**
     * Stores the email and password together with the market string and turns on the
     * remember-password state.
     */
    private fun saveCredentials(email: String, password: String) {
        // in order to remember user email and password
        preference.saveCredentials(email,
            password,
            resources.getString(R.string.android_market))

        preference.isRememberPwdState = true
    }

    /**
     * Always forwards the result to the Facebook helper first, then handles the file-chooser code
     * 1101. Any other code goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        log("onActivityResult: $requestCode")

        // Handle Facebook OAuth results
        facebookSignInHelper?.onActivityResult(requestCode, resultCode, data)
        // Don't return - we still need to handle file chooser logic below

        // file chooser result
        if (requestCode == 1101) {
            // A cancelled chooser returns null data, so null is delivered and the chooser callback
            // still finishes.
            val uri = data?.data
            log("onActivityResult REQUEST_CODE_LOLLIPOP uri: $uri")
            chrome.deliverFiles(uri)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }



    /**
     * Runs two infinite 1.5-second animators on the loader frame: a full rotation and a size
     * change from 64dp down to 30dp and back.
     */
    private fun animateLoader(loader: FrameLayout) {
        // Rotation animation
        val rotation = ObjectAnimator.ofFloat(loader, "rotation", 0f, 360f)
        rotation.duration = 1500
        rotation.repeatCount = ObjectAnimator.INFINITE
        rotation.repeatMode = ObjectAnimator.RESTART

        // Breathing (size) animation: 64dp -> 30dp -> 64dp
        val breathe = ValueAnimator.ofInt(dpToPx(64f), dpToPx(30f), dpToPx(64f))
        breathe.duration = 1500
        breathe.repeatCount = ValueAnimator.INFINITE
        breathe.repeatMode = ValueAnimator.RESTART
        // Each frame sets the width and height to the current pixel value and requests a layout,
        // so the frame resizes instead of being scaled.
        breathe.addUpdateListener { animator ->
            val value = animator.animatedValue as Int
            loader.layoutParams.width = value
            loader.layoutParams.height = value
            loader.requestLayout()
        }

        // Start both animations; onDestroyView cancels them
        rotation.start()
        breathe.start()
        // Kept so onDestroyView can cancel both animators.
        loaderAnimators = listOf(rotation, breathe)
    }

    /**
     * Converts dp to pixels using the display density and truncates the result. For example, at
     * density 1.5, 64dp becomes 96 and 30dp becomes 45.
     */
    private fun dpToPx(dp: Float): Int {
        val r = resources
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            r.displayMetrics
        ).toInt()
    }

    /**
     * Configures the second WebView and sets it up to close itself: when a URL containing a fixed
     * marker is requested, when the page closes its window, or when a window-close attempt is
     * refused in the console.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initBabel() {
        binding!!.webView.settings.run {
            setLoadsImagesAutomatically(true)
            javaScriptEnabled = true  // use js defined in js folder
            setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK) // use cache if available, else network
            allowFileAccess = true
            domStorageEnabled = true
        }

        binding!!.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)

        // The overlay tracks this WebView's loads: shown when a page starts, hidden when it
        // finishes.
        binding!!.webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                if (view != null) {
                    binding!!.contentLayout.visibility = View.GONE
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                if (view != null) {
                    binding!!.contentLayout.visibility = View.VISIBLE
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                log( "babel shouldOverrideUrlLoading $url" )
                // Returning true stops the navigation, and closeBabel brings the main WebView
                // back.
                if ( url?.contains("simdif-edt") == true && view != null ) {
                    closeBabel()
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }

        // Closing the window with a script reaches onCloseWindow, or, when the browser refuses the
        // close, shows up as the console message checked below. Both cases return to the main
        // WebView.
        binding!!.webView.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView?) {
                super.onCloseWindow(window)
                log( "babel onCloseWindow" )
                if ( window != null ) {
                    closeBabel()
                }
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                if ( consoleMessage != null ) {
                    val msg = consoleMessage.message()
                    log( "babel consoleMessage ${consoleMessage.sourceId()} ${consoleMessage.lineNumber()}: ${msg}" )
                    if ( msg.contains("Scripts may close only the windows that were opened by") ) {
                        closeBabel()
                    }
                }
                return super.onConsoleMessage(consoleMessage)
            }
        }
    }

    /**
     * Shows the main WebView, hides the second one and blanks it so its page stops running.
     */
    private fun closeBabel() {
        web.visibility = View.VISIBLE
        binding!!.webView.visibility = View.GONE
        binding!!.webView.loadUrl(ABOUT_BLANK)
    }

    /**
     * Reads the bundled js/android.js into memory and runs it in the main WebView as a javascript:
     * URL.
     */
    private fun loadInAppJavascript() {
        val sb = StringBuilder()

        try {
            val ins = activity.assets.open("js/android.js")
            val reader = BufferedReader(InputStreamReader(ins))
            var line: String? = null
            while ((reader.readLine().also { line = it }) != null) {
                sb.append(line)
                // Line breaks are kept so that a // comment in the script only affects its own
                // line and not the rest of the code.
                sb.append('\n')
            }
            ins.close()
        } catch (e: IOException) {
            // A read failure is logged, and whatever was read so far is still loaded, which may be
            // nothing after the javascript: prefix.
            AppAnalytics.logException(Thread.currentThread().name, e, false)
        }

        val js = "javascript:$sb"
        web.loadUrl(js)
    }

    /**
     * Handle Facebook OAuth login verification result
     */
    private fun verifyFacebookOAuthLogin(
        token: String,
        nonce: String?,
        lang: String,
        request: OAuthSignInRequest
    ) {
        // On success it marks Facebook login as enabled, loads the returned site URL and calls the
        // page's success hook. Failure callbacks log to analytics first and touch the UI only if
        // the fragment is still attached.
        val verifyTask = VerifyFacebookOAuthTask(activity, object : VerifyFacebookOAuthTask.VerifyCallback {
            override fun onSuccess(siteMasterUrl: String) {
                log("Facebook OAuth login successful: $siteMasterUrl")
                activity.runOnUiThread {
                    // Mark Facebook login as enabled
                    preference.isFacebookLoginEnabled = true

                    // Load site master URL
                    loadUrl(siteMasterUrl)

                    // Call success JavaScript for AJAX context
                    web.evaluateJavascript("if(window.onOAuthSignInSuccess) window.onOAuthSignInSuccess();", null)
                }

                // GA tracking - Use OAuth mode from request
                AppAnalytics.logFacebookLogin(request.type == "new")
            }

            override fun onInvalid(message: String?, detail: String?) {
                log("Facebook OAuth login invalid credential: $message")
                AppAnalytics.logSignInFailedDetailed("facebook_oauth", "onInvalidCredential",
                    -1L, null, detail)

                // A detached fragment has no fragment manager or activity to show anything in, so
                // the callback error is logged and nothing is shown.
                if (!isAdded) {
                    AppAnalytics.logCallbackError("V2Fragment", "onInvalidCredential")
                    return
                }
                activity.runOnUiThread {
                    // An invalid credential shows the same email-required dialog as a denied email
                    // during sign-in.
                    AlertDialogs.newInstanceWithMessageId(R.string.oauth_email_required).show(fragmentManager, "FacebookLoginError")
                    // Hide loading indicator
                    web.evaluateJavascript("$('#sd-editor-loader-icon').hide();", null)
                }
            }

            override fun onSystemError(message: String) {
                log("Facebook OAuth login system error: $message")
                AppAnalytics.logSignInFailed("facebook_oauth", "onSystemError: $message")

                if (!isAdded) {
                    AppAnalytics.logCallbackError("V2Fragment", "onSystemError")
                    return
                }
                activity.runOnUiThread {
                    // Call error JavaScript for AJAX context
                    web.evaluateJavascript("if(window.onOAuthSignInError) window.onOAuthSignInError('system_error');$('#sd-editor-loader-icon').hide();", null)
                }
            }

            override fun onMaintenance() {
                log("Facebook OAuth login server maintenance")
                AppAnalytics.logSignInFailed("facebook_oauth", "onServerMaintenance")

                if (!isAdded) {
                    AppAnalytics.logCallbackError("V2Fragment", "onServerMaintenance")
                    return
                }
                activity.runOnUiThread {
                    // Call error JavaScript for AJAX context
                    web.evaluateJavascript("if(window.onOAuthSignInError) window.onOAuthSignInError('maintenance');$('#sd-editor-loader-icon').hide();", null)
                }
            }
        })

        // Sends the token and nonce with the language and the page's request fields so the server
        // can finish the same flow the page started.
        val params = VerifyFacebookOAuthTask.VerifyRequestParams(
            token,
            nonce,
            lang,
            request.type,
            request.uid,
            request.btnType,
            request.returnUrl
        )
        verifyTask.execute(params)
    }

    /**
     * Handle Google OAuth login verification result
     */
    private fun verifyGoogleOAuthLogin(
        idToken: String,
        nonce: String,
        lang: String,
        request: OAuthSignInRequest
    ) {
        // Same structure as the Facebook verification, except that an invalid credential passes
        // the server message to the page instead of showing a dialog.
        val verifyTask = VerifyGoogleOAuthTask(activity, object : VerifyGoogleOAuthTask.VerifyCallback {
            override fun onSuccess(siteMasterUrl: String) {
                log("Google OAuth login successful: $siteMasterUrl")
                activity.runOnUiThread {
                    // Mark Google login as enabled
                    preference.isGoogleLoginEnabled = true

                    // Load site master URL
                    loadUrl(siteMasterUrl)

                    // Call success JavaScript for AJAX context
                    web.evaluateJavascript(
                        "if(window.onOAuthSignInSuccess) window.onOAuthSignInSuccess();",
                        null
                    )
                }

                // GA tracking - Use OAuth mode from request
                AppAnalytics.logGoogleLogin(request.type == "new")
            }

            override fun onInvalid(message: String?, detail: String?) {
                log("Google OAuth login invalid credential: $message")
                AppAnalytics.logSignInFailedDetailed(
                    "google_oauth", "onInvalidCredential",
                    -1L, null, detail
                )

                if (!isAdded) {
                    AppAnalytics.logCallbackError("V2Fragment", "onInvalidCredential")
                    return
                }
                activity.runOnUiThread {
                    // Escape error message for JavaScript
                    val escapedMessage = message?.replace("'", "\\'")
                        ?.replace("\n", "\\n")
                        ?.replace("\r", "") ?: "invalid_credential"

                    // Call error JavaScript for AJAX context with the actual error message
                    web.evaluateJavascript(
                        "if(window.onOAuthSignInError) window.onOAuthSignInError('$escapedMessage');$('#sd-editor-loader-icon').hide();", null
                    )
                }
            }

            override fun onSystemError(message: String) {
                log("Google OAuth login system error: $message")
                AppAnalytics.logSignInFailed("google_oauth", "onSystemError: $message")

                if (!isAdded) {
                    AppAnalytics.logCallbackError("V2Fragment", "onSystemError")
                    return
                }
                activity.runOnUiThread {
                    // Call error JavaScript for AJAX context
                    web.evaluateJavascript(
                        "if(window.onOAuthSignInError) window.onOAuthSignInError('system_error');$('#sd-editor-loader-icon').hide();", null
                    )
                }
            }

            override fun onMaintenance() {
                log("Google OAuth login server maintenance")
                AppAnalytics.logSignInFailed("google_oauth", "onServerMaintenance")

                if (!isAdded) {
                    AppAnalytics.logCallbackError("V2Fragment", "onServerMaintenance")
                    return
                }
                activity.runOnUiThread {
                    // Call error JavaScript for AJAX context
                    web.evaluateJavascript(
                        "if(window.onOAuthSignInError) window.onOAuthSignInError('maintenance');$('#sd-editor-loader-icon').hide();", null
                    )
                }
            }
        })

        val params = VerifyGoogleOAuthTask.VerifyRequestParams(
            idToken,
            nonce,
            lang,
            request.type,
            request.uid,
            request.btnType,
            request.returnUrl
        )
        verifyTask.execute(params)
    }

    /**
     * Shared constants and the preferences singleton used by every instance of this fragment.
     */
    companion object {
        const val ABOUT_BLANK = "about:blank"

        /**
         * Obtained once when the class loads, so all fragments share the same preferences object.
         */
        private val preference: AppPreferences = AppPreferences.getInstance()
        /**
         * Matched in onRequestPermissionsResult to retry a pending site download.
         */
        const val DOWNLOAD_PERMISSION_REQUEST_CODE = 6722

        const val APP_UPDATE_IMMEDIATE_REQUEST_CODE = 4991
        const val APP_UPDATE_FLEXIBLE_REQUEST_CODE = 4992

        const val TAG = "V2Fragment"

        const val URL = "url"
        const val V2_LANGUAGE_INTENT = "v2-language"

        fun getPreference(): AppPreferences {
            return preference
        }

        /**
         * Puts the URL into the arguments under URL. onViewCreated loads it on first creation.
         */
        fun newInstance(url: String): V2Fragment {
            val fragment = V2Fragment()
            val args = Bundle()
            args.putString(URL, url)
            fragment.setArguments(args)
            return fragment
        }

        // Google Analytics constants
        const val GA_CATEGORY_V2 = "v2"
        const val GA_ACTION_CHAT_CONNECTED = "chat connected"
        const val GA_ACTION_NOTI_ENABLED = "notification enabled"
        const val GA_ACTION_QUIT = "quit"
        const val GA_ACTION_PUBLISHED = "published"
        const val GA_ACTION_PAYMENT_APPLY = "payment apply"
        const val GA_ACTION_PAYMENT_SUCCESS = "payment success"
        const val GA_ACTION_SESSION_READY = "session ready"
        const val GA_ACTION_WEBVIEW_TIMEOUT = "WebView timeout"


    }
}
