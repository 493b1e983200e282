/*
 * Watches page loads with a timer, answers some requests from APK assets, starts zip downloads
 * through DownloadManager, routes navigation and fills in a saved login. onPageStarted records the
 * Activity, reports onLoading and arms a timer thread. onPageFinished clears the timer flag,
 * injects credentials on the login page and then reports onLoaded. A timer that expires asks the
 * listener to reload the first time and reports a timeout after that. shouldInterceptRequest
 * checks URL substrings in a fixed order: first query URLs carrying v2, fonts or downloadsite,
 * then .min.js, .css and images. Any asset that cannot be opened falls back to the network.
 * shouldOverrideUrlLoading keeps editor URLs inside the WebView, hands babel hosts to the listener
 * and opens every other URL in an external app.
 */
package com.zenvavio.android.app.workspace.v2

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import app.core.AppPreferences
import app.util.StringUtils

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics

import org.json.JSONObject

import java.io.IOException

class V2WebViewClient : WebViewClient() {

    interface WebViewListener {
        fun onLoading(url: String?)
        fun onLoaded(url: String)
        fun onBabel(url: String)
        fun onReload()
        fun onTimeout()
        fun onReceivedError(code: Int, description: CharSequence?)
    }

    var listener : WebViewListener? = null
    /**
     * The Activity taken from the WebView's context. It is needed to run timer callbacks on the UI
     * thread, to request permission and to start activities.
     */
    private var context: Activity? = null
    /**
     * After disableTimeout, later page starts arm no timer. A thread that is already sleeping
     * still fires, because it checks only timeout and pageLoads.
     */
    private var timeoutEnable = true
    /**
     * Volatile because page callbacks write it on the UI thread while the timer threads read it
     * after their sleep.
     */
    @Volatile private var timeout = true
    @Volatile private var pageLoads = 0
    private var timeoutMillis: Long = 60000
    /**
     * It is only ever incremented, so the count runs across every load this client handles. The
     * first expiry calls onReload, and the second and any later expiry call onTimeout.
     */
    private var reload = 0
    private fun log(msg: String) {}

    companion object {
        private const val TAG = "V2WebviewClient"
        const val LOCAL_EDITOR = "https://192.168.1.67:8082/sd_editor.php"

    }

    /**
     * Each page start arms a fresh timer thread for that load; a finish before the delay clears
     * the flag, and a later page start makes every earlier thread do nothing.
     */
    private fun setTimeout() {
        if (!timeoutEnable) return
        timeout = true
        // Each start takes a new number. For example, load A gets 1 and load B gets 2; when A's
        // thread wakes it sees 1 != 2 and returns without acting.
        val load = ++pageLoads
        Thread {
            try {
                Thread.sleep(timeoutMillis)
            } catch (e: InterruptedException) {
                // An interrupted sleep still falls through to the check below, so the timer may
                // act early.
                e.printStackTrace()
            }
            // The timer fires only if no onPageFinished and no other page start has run since its
            // own page start.
            if (!timeout || load != pageLoads) return@Thread
            // If no Activity has been captured yet, the expiry is dropped and reload is not
            // counted.
            context?.runOnUiThread {
                reload += 1
                log("reload $reload")
                if (reload < 2) {
                    listener?.onReload()
                } else {
                    listener?.onTimeout()
                }

            }
        }.start()
    }

    fun disableTimeout() {
        timeoutEnable = false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Clears the flag for whichever load is current, since only the newest timer can still
        // act.
        timeout = false
        url?.also{
            // Credentials are injected before onLoaded runs, so the listener sees the login page
            // with its fields already filled.
            if (isLoginV2(it)) {
                preloadV2credential(view)
            }
            log("onPageFinished: $it")
            listener?.onLoaded(it)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        (view?.context as? Activity)?.let { context = it }
        listener?.onLoading(url)
        setTimeout()
    }

    /**
     * Returning a response serves the request locally. Returning null or the super result lets the
     * WebView fetch it from the network. This runs on a WebView worker thread, not the UI thread.
     */
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        Firebase.crashlytics.log("shouldInterceptRequest url: $url")
        url?.also{ u ->
            if (u.contains("?")) {
                if (u.contains("v2=")) {
                    // A URL that contains "v2=" but no v2 query parameter, or a value that is not
                    // an integer, goes to the network.
                    getMatchedV2Resource(u, view!!.context)?.also{ web -> return web }
                    return super.shouldInterceptRequest(view, url)
                }
                if (u.contains("fonts")) {
                    getFontPath(u)?.also { path ->
                        view?.let {
                            try {
                                val stream = it.context.assets.open(path)
                                // The MIME subtype is the text after the last dot; for example,
                                // "fonts/SDV2.ttf" is served as "font/ttf".
                                val pathFrags = path.split(".")
                                val ext = pathFrags[pathFrags.size - 1]
                                log("stream $path $ext")
                                return WebResourceResponse("font/$ext", "UTF-8", stream)
                            } catch (e: IOException) {
                                log("fonts path $path: failed")
                            }
                        }
                    }
                    return super.shouldInterceptRequest(view, url)
                }
                // Queuing the download does not consume the request: control still reaches the
                // super call at the end of this block.
                if (u.contains("downloadsite")) {
                    try {
                        log("Downloading $u")
                        context?.also {
                            // Before API 23 the permission is granted at install, and from API 29
                            // the download manager needs none, so the check is skipped there.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                                && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q
                                && ContextCompat.checkSelfPermission( it,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                                it.requestPermissions(
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    0)
                                // Without the permission, the download is not queued for this
                                // request. Returning null lets the WebView load the URL itself.
                                return null
                            } else {
                                // The WebView's cookies for this URL are copied to the download,
                                // so it is sent with the same session.
                                val cookie = CookieManager.getInstance().getCookie(u)
                                val uri = Uri.parse(u)
                                // The name comes from the URL's "name" query parameter, cut down
                                // by downloadFileName.
                                val name = downloadFileName(uri.getQueryParameter("name"))
                                val req = DownloadManager.Request(uri)
                                req.addRequestHeader("Cookie", cookie)
                                req.setMimeType("application/zip")
                                req.setDestinationInExternalPublicDir(
                                    Environment.DIRECTORY_DOWNLOADS,
                                    name
                                )
                                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                val manager = it.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                manager.enqueue(req)
                            }
                        }
                    } catch (e: IOException) {
                        log("Download failed $e")
                    } catch (e: IllegalStateException) {
                        log("Download failed $e")
                    } catch (e: SecurityException) {
                        log("Download failed $e")
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }

            if (u.contains(".min.js")) {
                // The last path segment is served from the vendor asset folder; for example,
                // ".../dist/app.min.js" maps to "js/vendor/app.min.js".
                if (u.contains("vendor/") || u.contains("dist/")) {
                    val frags = u.split("/")
                    val fileName = frags[frags.size - 1]
                    val path = "js/vendor/$fileName"
                    view?.let {
                        try {
                            val stream = it.context.assets.open(path)
                            log("stream $path")
                            return WebResourceResponse("text/javascript", "UTF-8", stream)
                        } catch (e: IOException) {
                            log("min.js path $path: failed")
                        }
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }

            if (u.contains(".css") && !u.contains("?")) {
                // Only these four stylesheet names are served from "css/"; any other .css URL goes
                // to the network.
                if (u.contains("summernote-lite") || u.contains("r2c-user-v2")
                    || u.contains("jquery-ui.min") || u.contains("cropper")) {
                    val frags = u.split("/")
                    val fileName = frags[frags.size - 1]
                    val path = "css/$fileName"
                    view?.let {
                        try {
                            val stream = it.context.assets.open(path)
                            log("stream $path")
                            return WebResourceResponse("text/css", "UTF-8", stream)
                        } catch (e: IOException) {
                            log("css stream path $path: failed")
                        }
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }

            if ((u.contains(".png") || u.contains(".jpg") || u.contains(".gif")) && !u.contains("?")) {
                // Any image URL without a query string is looked up by its file name under "img/".
                // If no such asset exists, it falls back to the network.
                val frags = u.split("/")
                val fileName = frags[frags.size - 1]
                val path = "img/$fileName"
                view?.let {
                    try {
                        val stream = it.context.assets.open(path)
                        log("stream img $path")
                        val mimeType = if (u.contains(".gif")) "image/gif" else "image/png"
                        return WebResourceResponse(mimeType, "UTF-8", stream)
                    } catch (e: IOException) {
                        log("image $path: failed")
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }
        }
        return super.shouldInterceptRequest(view, url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // On API 23 and above, only host-lookup failures reach the listener; all other errors are
        // only logged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            log("onReceivedError ${error?.errorCode} ${error?.description}")
            if (error?.errorCode == android.webkit.WebViewClient.ERROR_HOST_LOOKUP) {
                listener?.onReceivedError(error.errorCode, error.description)
            }
        } else {
            log("onReceivedError $error")
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        log("shouldOverrideUrlLoading: $url")
        // Sets the Activity that the timer and download code use, as each page start also does;
        // until then it is null, and those steps are skipped.
        context = view?.context as Activity
        url?.also {
            // The super call returns false, so the WebView loads editor URLs itself.
            if (V2Activity.isEditorUrl(it)) {
                log("editor: $it")
                return super.shouldOverrideUrlLoading(view, url)
            }
            // Both babel hosts are consumed here, and the listener decides what to load.
            if (it.contains("babel.sitebuilder.example")) {
                listener?.onBabel(it)
                return true
            } else if (it.contains("babel.sd.test")) {
                listener?.onBabel(it)
                return true
            } else {
                log("external link: $it")
                val uri = it.toUri()
                try {
                    // Every other link opens in an external app. true is returned even when no app
                    // can handle the link; that failure goes only to the Crashlytics log.
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    context?.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Firebase.crashlytics.log("ActivityNotFoundException: ${e.message}")
                } catch (e: SecurityException) {
                    Firebase.crashlytics.log("SecurityException: ${e.message}")
                }
                return true
            }
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    private fun getFontPath(url: String): String? {
        // Returns a path only for the single bundled font. The URL must not end in ".css", must
        // contain the font file name and must also contain the extra marker checked below;
        // otherwise it returns null and the font is fetched from the network.
        if (url.endsWith(".css")) return null
        val fonts = arrayOf(
            "SDV2.ttf",
        )
        val font = fonts[0]
        if (url.contains(font)) {
            if (url.contains("SDV2.ttf")) {
                if (!url.contains("q9jluy")) return null
            }
            return "fonts/$font"
        }
        return null
    }

    private fun getMatchedV2Resource(url: String, context: Context): WebResourceResponse? {
        val uri = url.toUri()
        // A missing v2 parameter or one that is not an integer returns null, and the caller then
        // goes to the network.
        val v2 = uri.getQueryParameter("v2") ?: return null
        val requestedV2 = v2.toIntOrNull() ?: return null
        val assets = mapOf(
            "summernote-lite.min.js" to 1)
        for ((k, v) in assets) {
            // The bundled file is served only if its version is at least the one requested. With a
            // bundled version of 1, a request with v2=1 gets the asset, while v2=2 returns null.
            if (url.contains(k) && v >= requestedV2) {
                val path = "js/vendor/$k"
                try {
                    val stream = context.assets.open(path)
                    log("getMatchedV2 stream $path")
                    return WebResourceResponse("text/javascript", "UTF-8", stream)
                } catch (e: IOException) {
                    log("getMatchedV2 stream $path: failed")
                }
            }
        }
        return null
    }

    private fun preloadV2credential(web: WebView?) {
        // Runs only when the remember-password preference is on and the stored username passes
        // StringUtils.isValid. It fills the f_username and f_password fields through a javascript:
        // URL.
        val remember = AppPreferences.getInstance().isRememberPwdState
        log("preloadV2credential $remember")
        if (!remember) return
        val username = AppPreferences.getInstance().username
        if (!StringUtils.isValid(username)) return
        val password = AppPreferences.getInstance().password
        // values are quoted as JS string literals so they cannot break out of the script
        val js = """javascript:(function(){
                document.getElementById('f_username').value = ${JSONObject.quote(username)};
                document.getElementById('f_password').value = ${JSONObject.quote(password)};
        })();"""
        web?.loadUrl(js)
    }

    private fun isLoginV2(url: String): Boolean = url.contains("/login_v2.php")

    private fun downloadFileName(raw: String?): String {
        // Keeps only the text after the last '/'. For example, "a/b/site.zip" becomes "site.zip",
        // while null, "dir/", "." and ".." fall back to the fixed default name.
        val base = raw?.substringAfterLast('/')
        return if (base.isNullOrEmpty() || base == "." || base == "..") "simdif-site.zip" else base
    }
}
