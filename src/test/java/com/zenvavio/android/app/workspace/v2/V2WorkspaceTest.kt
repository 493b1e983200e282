/*
 * Runs each workspace job end to end through a Workspace. A Workspace opens V2Activity with its
 * V2Fragment and editor WebView, and its fromPage calls the bridge from another thread. Results
 * are read from AppPreferences, the shadow WebView's loads, scripts and reload count,
 * Robolectric's shadows for DownloadManager, the application and logs, PlayStoreStandIn and
 * BackendServer. setUp resets PlayStoreStandIn before every test, and tearDown stops BackendServer
 * after it. Tests that start the server on 8765 therefore leave nothing running. One test builds
 * UserConsentActivity on its own and checks the consent it stores.
 */
package com.zenvavio.android.app.workspace.v2

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Button
import android.widget.CheckBox
import androidx.credentials.CredentialManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.core.AppPreferences
import com.android.billingclient.api.PlayStoreStandIn
import com.google.firebase.messaging.FirebaseMessaging
import com.zenvavio.android.R
import com.zenvavio.android.app.workspace.v2.Workspace.Companion.idle
import com.zenvavio.android.app.workspace.v2.Workspace.Companion.waitUntil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubserver.BackendServer
import java.io.File
import java.util.Base64

/** One test per workspace job: the editor page, each bridge call that does work, interception, uploads, consent. */
@RunWith(RobolectricTestRunner::class)
class V2WorkspaceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches AppPreferences.getInstance() afresh.
     */
    private val prefs get() = AppPreferences.getInstance()

    @Before
    fun setUp() = PlayStoreStandIn.reset()

    @After
    fun tearDown() = BackendServer.stop()

    @Test
    fun opensLoginUrlInEditorWebView() {
        val w = Workspace()
        assertEquals(Workspace.LOGIN_URL, w.firstUrl)
        // The fragment's WebView is the sd_web_view view, and the web_view view is a different
        // WebView.
        assertSame(w.fragment.web, w.activity.findViewById(R.id.sd_web_view))
        assertNotSame(w.fragment.web, w.activity.findViewById(R.id.web_view))
    }

    @Test
    fun sessionReadySendsPushTokenDeepLinkAndPrices() {
        // dat is a JSON string, and the page must receive it inside JSON.parse with its quotes
        // escaped.
        val w = Workspace(dat = """{"page":"news"}""")
        w.bridge.onSessionReady()
        // Records each distinct URL loaded while the looper drains, so both the start script and
        // the later prices script can be checked.
        val urls = w.idleCollectingUrls()
        val token = FirebaseMessaging.getInstance().token.result
        assertTrue(urls.any { it.contains("mobileReqStartAndroid") && it.contains("token:\"$token\"") && it.contains("JSON.parse(\"{\\\"page\\\":\\\"news\\\"}\")") })
        // The last URL loaded carries the prices. It must hold both pro and business blocks, with
        // the exact line break and spacing the script uses.
        val prices = urls.last()
        assertTrue(prices, prices.contains("pro:{m: 9.99, y: 99.0},\n        business:{m: 5.99, y: 59.0}"))
        assertTrue(prices, prices.contains("pro:{m: 12.99, y: 129.0},\n        business:{m: 7.99, y: 79.0}"))
    }

    @Test
    fun paymentIsVerifiedByTheServerThenConsumedAndThePageReloaded() {
        // BackendServer on 8765 answers the purchase verification.
        BackendServer.start(8765)
        val w = Workspace()
        w.bridge.onSessionReady()
        idle()
        w.fromPage { hookPayment("""{"sku":"v2_pro_1y","uid":"u7","sid":"s9","email":"ann@example.com"}""") }
        idle()
        // The price is stored as currency followed by amount, here USD 99.0 for v2_pro_1y.
        assertEquals("USD 99.0", prefs.purchasingPrice)
        // Completing the pending purchase lets the server check and the consume step go on. After
        // that, exactly one reload is expected, and the uid and sid from the JSON are saved.
        assertNotNull("purchase flow launched", PlayStoreStandIn.completePendingPurchase())
        waitUntil { w.web.reloadInvocations == 1 }
        assertEquals("u7", prefs.userId)
        assertEquals("s9", prefs.siteId)
    }

    @Test
    fun purchaseEventGoesToAnalytics() {
        val w = Workspace()
        w.fromPage { onPurchaseEvent("""{"sku":"v2_pro_1y","transaction_id":"GPA.77","value":"99.0","currency":"USD"}""") }
        idle()
        // Analytics calls appear in ShadowLog under the FirebaseAnalytics tag, and the purchase
        // entry must carry the transaction id.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("logEvent purchase") && it.msg.contains("GPA.77") })
    }

    @Test
    fun credentialsFromThePageAreRemembered() {
        val w = Workspace()
        w.fromPage { onCredentials("""{"email":"ann@example.com","password":"secret12"}""") }
        idle()
        assertEquals("ann@example.com", prefs.username)
        assertEquals("secret12", prefs.password)
        // Credentials sent by the page also turn the remember flag on.
        assertTrue(prefs.isRememberPwdState)
    }

    @Test
    fun publishSuccessIsCountedAndAsksForAReviewOnceReviewable() {
        val w = Workspace()
        // The first publish comes before reviewable is set and the second after it. Both are
        // counted, which gives count=2 in the logged event.
        w.fromPage { onPublishSuccess() }
        prefs.setDialogReviewable(true)
        w.fromPage { onPublishSuccess() }
        idle()
        assertEquals(2, prefs.publishCount)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("logEvent publish") && it.msg.contains("count=2") })
        // Play In-App Review is asked once; without the Play Store it takes its own failure path.
        assertEquals(1, ShadowLog.getLogsForTag("PlayCore").count { it.msg.contains("requestInAppReview") })
    }

    @Test
    fun languageFromThePageSwitchesTheApp() {
        val w = Workspace()
        w.fromPage { onLanguageChanged("zh-tw") }
        idle()
        assertEquals("zh-TW", prefs.language)
        // The activity's configuration must list zh_TW as its first locale after the switch.
        assertEquals(java.util.Locale("zh", "TW"), app_locale(w.activity))
    }

    private fun app_locale(activity: Activity) = activity.resources.configuration.locales[0]

    @Test
    fun googleSignInFromThePageIsVerifiedAndOpensTheSite() {
        BackendServer.start(8765)
        BackendServer.addAccount("ann", "ann@example.com", "secret12")
        // The same email is on the server and in CredentialManager, so Google sign-in can both
        // succeed and be verified.
        CredentialManager.addAccount("ann@example.com")
        try {
            val w = Workspace()
            w.fromPage { oauthSignIn("""{"provider":"google","type":"login","uid":"","return_url":"http://127.0.0.1:8765/site/1"}""") }
            // The Google login flag turning true marks the end of sign-in. The page then gets the
            // success callback, and a site URL is loaded.
            waitUntil { prefs.isGoogleLoginEnabled }
            idle()
            assertEquals("if(window.onOAuthSignInSuccess) window.onOAuthSignInSuccess();", w.web.lastEvaluatedJavascript)
            assertTrue(w.web.lastLoadedUrl, w.web.lastLoadedUrl.startsWith("http://"))
        } finally {
            // Accounts are cleared in finally so later tests see no Google account.
            CredentialManager.clearAccounts()
        }
    }

    @Test
    fun siteDownloadEnqueuesTheZipWithoutAskingForStorage() {
        val w = Workspace()
        // The name query parameter becomes the download's title.
        val url = "http://127.0.0.1:8765/downloadsite?name=my-site.zip"
        w.fromPage { onSiteDownload(url) }
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // From Android 10 the download manager needs no storage permission.
        assertEquals(1, downloads.requestCount)
        // Request ids 0 through 3 are tried, and the first request found is the one checked.
        val request = shadowOf((0L..3L).firstNotNullOf { downloads.getRequest(it) })
        assertEquals(Uri.parse(url), request.uri)
        assertEquals("my-site.zip", request.title)
    }

    @Test
    fun screenshotFromThePageIsSaved() {
        val w = Workspace()
        // Seven bytes in all, so the saved file is found by its screenshot_ prefix and its length
        // of 7.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        w.fromPage { screenshot("data:image/png;base64," + Base64.getEncoder().encodeToString(png)) }
        val dir = w.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        var saved: File? = null
        // The file may appear later, so the pictures directory is polled until it does.
        waitUntil { saved = dir.listFiles()?.firstOrNull { it.name.startsWith("screenshot_") && it.length() == 7L }; saved != null }
        assertTrue(saved!!.name.endsWith(".png"))
        assertArrayEquals(png, saved!!.readBytes())
    }

    @Test
    fun refreshableAndTopScrollGatePullToRefresh() {
        val w = Workspace()
        // The SwipeRefreshLayout is the first child of the content view.
        val refresh = w.activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as SwipeRefreshLayout
        // Pull to refresh is on only while the page is refreshable and at the top. Turning top
        // scroll off disables it again.
        w.fromPage { hookRefreshable("""{"refreshable":true}"""); onTopScroll(true) }
        idle()
        assertTrue(refresh.isEnabled)
        w.fromPage { onTopScroll(false) }
        idle()
        assertFalse(refresh.isEnabled)
    }

    @Test
    fun logoutClosesTheWorkspaceAndForgetsSocialLogin() {
        val w = Workspace()
        // Google login is set on first, so the test shows that logout clears it.
        prefs.isGoogleLoginEnabled = true
        w.fromPage { onLogout() }
        idle()
        assertTrue(w.activity.isFinishing)
        assertFalse(prefs.isGoogleLoginEnabled)
    }

    @Test
    fun backToLoginClosesTheWorkspace() {
        val w = Workspace()
        // Facebook login is set on first, so the test shows that backToLogin clears it.
        prefs.isFacebookLoginEnabled = true
        w.fromPage { backToLogin() }
        idle()
        assertTrue(w.activity.isFinishing)
        assertFalse(prefs.isFacebookLoginEnabled)
    }

    @Test
    fun interceptionServesBundledAssetAndSendsExternalLinksOut() {
        val w = Workspace()
        val client = w.web.webViewClient as V2WebViewClient
        // The lib/vendor path is served byte for byte from the bundled asset
        // js/vendor/summernote-lite.min.js.
        val served = client.shouldInterceptRequest(w.fragment.web, "http://simdif-edt.localhost:8765/lib/vendor/summernote-lite.min.js")!!
        assertEquals("text/javascript", served.mimeType)
        assertArrayEquals(app.assets.open("js/vendor/summernote-lite.min.js").readBytes(), served.data.readBytes())

        assertTrue(client.shouldOverrideUrlLoading(w.fragment.web, "https://example.org/help"))
        val external = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals(Uri.parse("https://example.org/help"), external.data)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding, as on a device
    fun fileChooserDeliversTheResizedImage() {
        // Only the camera permission is granted, and the chooser then starts at once with request
        // code 1101.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA) // storage is not needed from Android 10
        val w = Workspace()
        val picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A5")
        // The picked content URI yields the decoded PNG_2X2 bytes.
        shadowOf(app.contentResolver).registerInputStream(picked, Base64.getDecoder().decode(PNG_2X2).inputStream())
        var delivered: Array<Uri>? = null
        (w.web.webChromeClient as FileChooserChromeClient).onShowFileChooser(w.fragment.web, ValueCallback { delivered = it }, NoParams)
        val chooser = shadowOf(w.activity).nextStartedActivityForResult
        assertEquals(1101, chooser.requestCode)
        // A RESULT_OK with the picked URI makes the client resize the image to resized_image.jpg
        // in the pictures directory. It then delivers one URI under the
        // com.zenvavio.android.fileprovider authority.
        shadowOf(w.activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        val resized = delivered!!.single()
        assertEquals("com.zenvavio.android.fileprovider", resized.authority)
        assertTrue(resized.path, resized.path!!.endsWith("/resized_image.jpg"))
        assertTrue(File(w.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "resized_image.jpg").length() > 0)
    }

    @Test
    fun consentBoxEnablesAcceptWhichStoresTheConsent() {
        // UserConsentActivity is built alone, without a Workspace.
        val consent = Robolectric.buildActivity(UserConsentActivity::class.java).setup().get()
        val accept = consent.findViewById<Button>(R.id.item_action_button)
        // Accept stays disabled until the check box is clicked.
        assertFalse(accept.isEnabled)
        consent.findViewById<CheckBox>(R.id.check_box).performClick()
        assertTrue(accept.isEnabled)
        accept.performClick()
        // The consent is stored as user_consent in the app_pref shared preferences, and the
        // activity finishes.
        assertTrue(app.getSharedPreferences("app_pref", 0).getBoolean("user_consent", false))
        assertTrue(consent.isFinishing)
    }

    /**
     * Minimal chooser parameters: open mode, images only, no capture, and a plain
     * ACTION_GET_CONTENT intent.
     */
    private object NoParams : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT)
    }

    /**
     * PNG_2X2 is decoded from Base64 to feed the picked image in the file chooser test.
     */
    companion object {
        /** A 2x2 PNG. */
        const val PNG_2X2 = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg=="
    }
}
