/*
 * Pins down rules of the workspace bridge and WebView clients that the job tests rely on.
 * recordingBridge gives a V2Interface a proxy listener, so tests see which listener calls the
 * bridge methods make for good and bad JSON. The other tests build a Workspace and drive
 * V2WebViewClient, FileChooserChromeClient and V2Fragment directly. They read results from
 * AppPreferences, the shadow WebView, the shadow DownloadManager and PlayStoreStandIn. tearDown
 * stops BackendServer and resets PlayStoreStandIn after every test, so a server or a pending
 * purchase from one test does not reach the next.
 */
package com.zenvavio.android.app.workspace.v2

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import app.core.AppPreferences
import com.android.billingclient.api.PlayStoreStandIn
import com.zenvavio.android.app.workspace.v2.Workspace.Companion.idle
import com.zenvavio.android.app.workspace.v2.Workspace.Companion.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.BackendServer
import java.lang.reflect.Proxy

/** The rules the workspace jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class V2RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches AppPreferences.getInstance() afresh.
     */
    private val prefs get() = AppPreferences.getInstance()

    @After
    fun tearDown() {
        BackendServer.stop()
        PlayStoreStandIn.reset()
    }

    /** A bridge whose listener records each call it receives (name and arguments). */
    private fun recordingBridge(calls: MutableList<Pair<String, List<Any?>>>) = V2Interface().apply {
        // The proxy treats every listener method alike: it records the method name with its
        // arguments, or an empty list when there are none, and returns null.
        setListener(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(V2Interface.V2InterfaceListener::class.java)) { _, m, args ->
            calls.add(m.name to (args?.toList() ?: emptyList())); null
        } as V2Interface.V2InterfaceListener)
    }

    @Test
    fun hookPaymentGivesUnsuffixedSubscriptionsTheFirstOffer() {
        val calls = mutableListOf<Pair<String, List<Any?>>>()
        val bridge = recordingBridge(calls)
        // Only the first SKU gains _1. The one ending in _std, the one already ending in _1 and
        // v2_pro_1y reach the listener unchanged.
        for (sku in listOf("v2_sub_pro_monthly", "v2_sub_pro_monthly_std", "v2_sub_smart_yearly_1", "v2_pro_1y")) {
            bridge.hookPayment("""{"sku":"$sku","uid":"u1"}""")
        }
        assertEquals(listOf("v2_sub_pro_monthly_1", "v2_sub_pro_monthly_std", "v2_sub_smart_yearly_1", "v2_pro_1y"), calls.map { it.second[0] })
        // With JSON holding only sku and uid, the first call's remaining arguments are u1 and two
        // empty strings.
        assertEquals(listOf("u1", "", ""), calls[0].second.drop(1))
    }

    @Test
    fun badJsonFromThePageCallsNothing() {
        val calls = mutableListOf<Pair<String, List<Any?>>>()
        val bridge = recordingBridge(calls)
        // Each input lacks what its call needs: truncated JSON, no sku, a bare word, no password,
        // a non-numeric value, an empty array, no provider, and user info without login_count.
        // None of them may reach the listener.
        bridge.hookPayment("{sku:")
        bridge.hookPayment("""{"uid":"u1"}""")
        bridge.hookRefreshable("yes")
        bridge.onCredentials("""{"email":"a@example.com"}""")
        bridge.onPurchaseEvent("""{"sku":"v2_pro_1y","transaction_id":"T","value":"abc","currency":"USD"}""")
        bridge.onChatHook("[]")
        bridge.oauthSignIn("""{"type":"login","uid":"1"}""")
        bridge.onGetUserInfo("""{"created":"2020-01-01 00:00:00"}""")
        assertEquals(emptyList<Any>(), calls)
    }

    @Test
    fun pageLanguagesAreMappedToAppLanguages() {
        val w = Workspace()
        // id becomes in, zh-tw becomes zh-TW, six codes fall back to ru, and fr passes through
        // unchanged.
        val expected = mapOf("id" to "in", "zh-tw" to "zh-TW", "be" to "ru", "hy" to "ru", "ka" to "ru",
            "kk" to "ru", "uk" to "ru", "uz" to "ru", "fr" to "fr")
        for ((page, app) in expected) {
            w.fromPage { onLanguageChanged(page) }
            // The page code is the assertion message, so a failure names the code that was mapped
            // wrongly.
            assertEquals(page, app, prefs.language)
            // Lets the main-thread work posted by the change run before the next code is sent.
            idle()
        }
    }

    @Test
    fun reviewBecomesPossibleOnlyForOlderAccountsThatLoggedInAndPublishedOften() {
        val w = Workspace()
        // Three publishes are counted first, so account age and login count decide the outcome
        // below.
        repeat(3) { w.fromPage { onPublishSuccess() } }
        // A creation date in the future fails even with nine logins, and an old account with six
        // logins still fails.
        w.fromPage { onGetUserInfo("""{"created":"2099-01-01 00:00:00","login_count":9}""") }
        w.fromPage { onGetUserInfo("""{"created":"2020-01-01 00:00:00","login_count":6}""") }
        assertFalse(prefs.isDialogReviewable)
        // The same old account with seven logins is the first case that makes a review possible.
        w.fromPage { onGetUserInfo("""{"created":"2020-01-01 00:00:00","login_count":7}""") }
        assertTrue(prefs.isDialogReviewable)
    }

    @Test
    fun interceptionBranches() {
        val w = Workspace()
        val client = w.web.webViewClient as V2WebViewClient
        // Gives the MIME type of the intercepted response, or null when the request is left to the
        // WebView.
        fun type(url: String) = client.shouldInterceptRequest(w.fragment.web, url)?.mimeType
        val editor = "http://simdif-edt.localhost:8765"
        // The bundled script is served only for the exact query v2=1. Another value, a prefixed
        // key or a word all fall through.
        assertEquals("text/javascript", type("$editor/lib/summernote-lite.min.js?v2=1"))
        assertNull(type("$editor/lib/summernote-lite.min.js?v2=2"))
        assertNull(type("$editor/lib/summernote-lite.min.js?xv2=1"))
        assertNull(type("$editor/lib/summernote-lite.min.js?v2=new"))
        // The font is served only with its exact query string, and among stylesheets only the
        // summernote one is served.
        assertEquals("font/ttf", type("$editor/fonts/SDV2.ttf?q9jluy"))
        assertNull(type("$editor/fonts/SDV2.ttf?other"))
        assertEquals("text/css", type("$editor/css/summernote-lite.min.css"))
        assertNull(type("$editor/css/site.css"))
        // The js/vendor path with another query, the plain js path and a missing image are all
        // left to the network.
        assertNull(type("$editor/js/vendor/summernote-lite.min.js?x=1"))
        assertNull(type("$editor/js/summernote-lite.min.js"))
        assertNull(type("$editor/img/missing.png"))
    }

    @Test
    fun pageThatDoesNotFinishIsReloadedOnlyAfterItsOwnDelay() {
        val w = Workspace()
        val client = w.web.webViewClient as V2WebViewClient
        // Reflection cuts the client's timeoutMillis to 1200 ms so the test finishes in a few
        // seconds.
        V2WebViewClient::class.java.getDeclaredField("timeoutMillis").apply { isAccessible = true }.setLong(client, 1200)
        val started = System.currentTimeMillis()
        // Timeline: the login load starts and finishes at 0 ms, and the editor load starts near
        // 600 ms. At 1500 ms the first load's 1200 ms timer is past, but that load finished, so no
        // reload is expected yet. The second load's timer falls due near 1800 ms, and exactly one
        // reload is then expected.
        client.onPageStarted(w.fragment.web, Workspace.LOGIN_URL, null)
        client.onPageFinished(w.fragment.web, Workspace.LOGIN_URL)
        Thread.sleep(600)
        client.onPageStarted(w.fragment.web, "http://simdif-edt.localhost:8765/editor", null)
        // The first load's timer has woken by now, while the second load is still in its delay.
        Thread.sleep(1500 - (System.currentTimeMillis() - started))
        idle()
        assertEquals(0, w.web.reloadInvocations)
        waitUntil(3000) { w.web.reloadInvocations == 1 }
    }

    @Test
    fun siteDownloadsNeedNoStoragePermissionAndAFailedSetupIsNoCrash() {
        val w = Workspace()
        val client = w.web.webViewClient as V2WebViewClient
        val downloads = shadowOf(app.getSystemService(android.app.DownloadManager::class.java))
        // A downloadsite URL is intercepted to enqueue a download, and the call still returns
        // null.
        val url = "http://simdif-edt.localhost:8765/downloadsite?name=my-site.zip&sid=1"
        // A plain editor link is not overridden, so it stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(w.fragment.web, "http://simdif-edt.localhost:8765/editor"))
        assertNull(client.shouldInterceptRequest(w.fragment.web, url))
        assertEquals(1, downloads.requestCount)
        // External storage unavailable: neither the link nor the page's call crashes.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNKNOWN)
        // With storage in MEDIA_UNKNOWN, both the intercepted link and the fragment's
        // onSiteDownload must return without enqueuing, so the count stays 1.
        assertNull(client.shouldInterceptRequest(w.fragment.web, url))
        w.fragment.onSiteDownload(url)
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun loginPageIsFilledOnlyWithRememberedValidCredentials() {
        val w = Workspace()
        val client = w.web.webViewClient as V2WebViewClient
        client.listener = null // only the client's own step, not the page script the fragment adds
        // The password holds an apostrophe, and the injected script must still carry it as typed
        // inside double quotes.
        prefs.saveCredentials("ann@example.com", "it's", "Google")
        prefs.isRememberPwdState = true
        client.onPageFinished(w.fragment.web, Workspace.LOGIN_URL)
        assertTrue(w.web.lastLoadedUrl.contains("""getElementById('f_username').value = "ann@example.com";"""))
        assertTrue(w.web.lastLoadedUrl.contains("""getElementById('f_password').value = "it's";"""))
        // Neither case may inject a script, so lastLoadedUrl stays about:blank. The first has a
        // valid username with remember off; the second has a blank username with remember on.
        for (username in listOf("ann@example.com", "  ")) {
            prefs.saveCredentials(username, "pw", "Google")
            prefs.isRememberPwdState = username.isBlank()
            w.fragment.web.loadUrl("about:blank")
            client.onPageFinished(w.fragment.web, Workspace.LOGIN_URL)
            assertEquals("about:blank", w.web.lastLoadedUrl)
        }
    }

    @Test
    fun linksStayInTheEditorOpenTheBabelOverlayOrLeave() {
        val w = Workspace()
        val client = w.web.webViewClient as V2WebViewClient
        assertFalse(client.shouldOverrideUrlLoading(w.fragment.web, "http://simdif-edt.localhost:8765/editor"))
        // A babel link is handled in the app. The web_view WebView becomes visible with that URL,
        // the editor WebView is hidden, and no activity is started.
        assertTrue(client.shouldOverrideUrlLoading(w.fragment.web, "https://babel.sitebuilder.example/t/1"))
        idle()
        val babel = w.activity.findViewById<View>(com.zenvavio.android.R.id.web_view)
        assertEquals(View.VISIBLE, babel.visibility)
        assertEquals(View.GONE, w.fragment.web.visibility)
        assertEquals("https://babel.sitebuilder.example/t/1", shadowOf(babel as android.webkit.WebView).lastLoadedUrl)
        assertNull(shadowOf(app).nextStartedActivity)
        // Any other outside link is overridden and leaves through an ACTION_VIEW intent started on
        // the application.
        assertTrue(client.shouldOverrideUrlLoading(w.fragment.web, "https://example.org/"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun fileChooserWithoutPermissionsAnswersThePageWithNothing() {
        val w = Workspace()
        var answered = false
        // delivered starts non-null, so the later assertNull shows that the callback really passed
        // null.
        var delivered: Array<Uri>? = arrayOf(Uri.EMPTY)
        (w.web.webChromeClient as FileChooserChromeClient).onShowFileChooser(w.fragment.web,
            ValueCallback { answered = true; delivered = it }, NoParams)
        // No permission is granted, so the chooser waits for the permission result before
        // answering.
        assertFalse(answered)
        // A camera denial (-1, PERMISSION_DENIED) with request code 1202 makes the chooser answer
        // the page with null.
        w.fragment.onRequestPermissionsResult(1202, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertTrue(answered)
        assertNull(delivered)
        // generateSequence pulls activities started for a result until the shadow returns null, so
        // none of them may use request code 1101.
        assertTrue(generateSequence { shadowOf(w.activity).nextStartedActivityForResult }.none { it.requestCode == 1101 })
    }

    @Test
    fun purchaseTheServerDoesNotConfirmIsNeitherConsumedNorReloaded() {
        BackendServer.start(8765)
        // Maintenance mode on BackendServer leaves the purchase unconfirmed.
        BackendServer.setMaintenance(true)
        val w = Workspace()
        w.fromPage { hookPayment("""{"sku":"v2_smart_1y","uid":"u1","sid":"s1"}""") }
        idle()
        // A non-null result shows that hookPayment did launch a purchase flow.
        assertNotNull(PlayStoreStandIn.completePendingPurchase())
        idle()
        val cover = w.activity.findViewById<View>(com.zenvavio.android.R.id.content_layout)
        // The content_layout view going GONE marks the end of the purchase handling; only then is
        // the missing reload checked.
        waitUntil { cover.visibility == View.GONE }
        idle()
        assertEquals(0, w.web.reloadInvocations)
        w.fromPage { hookPayment("""{"sku":"v2_smart_1y"}""") }
        idle()
        // The unconsumed purchase is still owned, so a second hookPayment for the same SKU
        // launches nothing.
        assertNull("still owned, so no new flow", PlayStoreStandIn.completePendingPurchase())
    }

    @Test
    fun googleErrorReachesThePageAsOneScriptLiteral() {
        val w = Workspace()
        // The empty uid together with Google as provider drives the sign-in down its error path.
        w.fromPage { oauthSignIn("""{"provider":"google","type":"login","uid":""}""") }
        // Advances the looper until the script evaluated in the page calls onOAuthSignInError.
        waitUntil { w.web.lastEvaluatedJavascript?.contains("onOAuthSignInError") == true }
        val script = w.web.lastEvaluatedJavascript
        // No Google account on the device: a message over several lines, escaped inside the quotes.
        assertFalse(script, script.contains("\n"))
        // Each newline reaches the page as a backslash followed by n, so the message stays one
        // JavaScript string literal.
        assertTrue(script, script.contains("Please ensure:\\n1."))
    }

    /**
     * Minimal chooser parameters: open mode, images only, no capture, and a plain
     * ACTION_GET_CONTENT intent.
     */
    private object NoParams : android.webkit.WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT)
    }
}
