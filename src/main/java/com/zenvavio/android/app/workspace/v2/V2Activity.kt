/*
 * Hosts V2Fragment inside a pull-to-refresh layout, owns the billing objects the fragment uses,
 * and applies locale and autofill settings to the window. onCreate builds the fragment, billing
 * helper and purchase flow, and onDestroy releases them, so billing and fragment calls are valid
 * only between the two. Pull-to-refresh is on only while the page is at top and refreshing is
 * allowed.
 */
package com.zenvavio.android.app.workspace.v2

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.autofill.AutofillManager
import android.webkit.WebView
import app.billing.BillingManager
import app.billing.BillingManager2
import app.billing.BillingProvider
import app.core.AppPreferences
import app.core.LocaleService
import com.zenvavio.android.app.BaseActivity
import app.ui.binding.RefreshBinding
import com.zenvavio.android.R
import com.zenvavio.android.service.LanguageService
import java.util.Locale

/**
 * The activity running the app's V2 fragment.
 */
open class V2Activity : BaseActivity(), BillingProvider {

    private var preferences: AppPreferences? = null
    /**
     * Assigned in onCreate; touching it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var mV2Fragment: V2Fragment
    private var billingHelper: BillingManager2? = null
    private var purchaseFlow: BillingManager? = null
    private var refreshable = false
    private fun log(message: String) {
    }

    private val binding: RefreshBinding by lazy {
        RefreshBinding.inflate(layoutInflater)
    }
    private var atTop = true

    fun onBillingReady() {
        log("onBillingManagerSetupFinished")
        mV2Fragment.onBillingManagerReady(this@V2Activity)
    }

    fun setAtTop(top: Boolean) {
        atTop = top
        // Both flags must hold: setAtTop(true) with refreshable false leaves the layout disabled.
        binding.refreshLayout.isEnabled = atTop && refreshable
    }

    private fun stopRefreshIndicator() {
        if (binding.refreshLayout.isRefreshing) {
            binding.refreshLayout.isRefreshing = false
        }
    }

    private fun refreshWebView() {
        // The spinner is cleared after a fixed second whether or not the reload has finished.
        Handler().postDelayed({ stopRefreshIndicator() }, 1000)
        val contentLayout = binding.contentFrame
        val webView = contentLayout.findViewById<WebView>(R.id.sd_web_view)
        webView.reload()
    }

    fun reloadWebViewAsync() {
        // Callable from any thread, because the reload itself is posted to the UI thread.
        runOnUiThread(this::reloadWebViewNow)
    }

    private fun reloadWebViewNow() {
        val contentLayout = binding.contentFrame
        val webView = contentLayout.findViewById<WebView>(R.id.sd_web_view)
        webView.reload()
    }

    fun setLoading(load: Boolean) {
        mV2Fragment.setCircleLoading(load)
    }

    fun setRefreshable(enabled: Boolean) {
        refreshable = enabled
        // Only disabling takes effect at once; enabling just records the flag, and the layout
        // turns on at the next setAtTop(true).
        if (!refreshable) {
            binding.refreshLayout.isEnabled = enabled
            log("setRefreshable $enabled")
        }
    }

    override fun restartActivity() {
        log("restartActivity")
    }

    override fun onLanguageChanged(locale: Locale) {
        log("onLanguageChanged ${locale} lang:${locale.language} country:${locale.country}")
        var tag = locale.language
        if (locale.language == "zh") {
            // Only Chinese keeps the country, so zh_TW is stored as "zh-TW" while fr_FR is stored
            // as "fr".
            tag += "-" + locale.country
        }
        preferences?.language = tag
        applyLocale(locale)
    }

    override fun getPurchaseEventHandler(): BillingManager {
        // Throws NullPointerException before onCreate or after onDestroy, when purchaseFlow is
        // null.
        return purchaseFlow!!
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            V2Fragment.APP_UPDATE_IMMEDIATE_REQUEST_CODE -> log("APP_UPDATE_IMMEDIATE_REQUEST_CODE $resultCode $data")
            V2Fragment.APP_UPDATE_FLEXIBLE_REQUEST_CODE -> log("APP_UPDATE_FLEXIBLE_REQUEST_CODE $resultCode $data")
        }
        // Every result, not just the two update codes, reaches the fragment before the base class.
        mV2Fragment.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        val contentLayout = binding.contentFrame
        val webView = contentLayout.findViewById<WebView>(R.id.sd_web_view)
        // Back first walks the page history; with none left the task moves to the background, and
        // when the fragment reports an error the default back handling runs first.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            if (mV2Fragment.hasError()) {
                super.onBackPressed()
            }
            moveTaskToBack(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("onCreate language " + LocaleService.getInstance().locale)
        applyLocale(LocaleService.getInstance().locale)
        setContentView(binding.rootView)
        binding.refreshLayout.setOnRefreshListener(this::refreshWebView)
        binding.refreshLayout.isEnabled = refreshable
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        preferences = AppPreferences.getInstance()

        var loginUrl = intent.getStringExtra("loginUrl")
        if (loginUrl == null) {
            // Without a "loginUrl" extra, the start URL is the editor base string followed by the
            // server language code.
            loginUrl = getString(R.string.editorBaseUrl) + LanguageService(this).serverLanguage()
        }
        mV2Fragment = V2Fragment.newInstance(loginUrl)
        // Added only on first creation; after recreation the fragment manager restores the earlier
        // fragment.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.content_frame, mV2Fragment)
                    .commit()
        }
        billingHelper = BillingManager2(this)
        // Built from the helper's listener, so the helper must exist first.
        purchaseFlow = BillingManager(this, billingHelper!!.listener)
        updateAutofillState()
    }

    override fun onDestroy() {
        purchaseFlow?.release()
        billingHelper?.clearReferences()
        billingHelper = null
        purchaseFlow = null
        super.onDestroy()
    }

    private fun updateAutofillState() {
        // From API 26, when isGoogleLoginEnabled is set the whole window is excluded from autofill
        // and any active session is cancelled; otherwise autofill is allowed again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (AppPreferences.getInstance().isGoogleLoginEnabled) {
                window.decorView.importantForAutofill =
                    View.IMPORTANT_FOR_AUTOFILL_NO
                val autofillManager = getSystemService(AutofillManager::class.java)
                if (autofillManager?.isEnabled == true) {
                    autofillManager.cancel()
                    log("AutofillManager disabled and cancelled")
                }
            } else {
                window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
                log("Autofill re-enabled")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on each resume so a preference changed while away applies on return.
        updateAutofillState()
    }

    companion object {

        @JvmStatic
        fun isEditorUrl(url: String): Boolean {
            val uri: Uri = Uri.parse(url)
            val domain = uri.host
            // A string without a scheme, such as "page.html", has no host and gives false;
            // otherwise the result is a plain substring test on the host.
            return if (domain != null) {
                Log.d("V2Act", "isAcmeEdt " + domain)
                domain.contains("simdif-edt")
            } else {
                Log.i("V2Act", "isAcmeEdt failed: " + url)
                false
            }
        }
    }
}
