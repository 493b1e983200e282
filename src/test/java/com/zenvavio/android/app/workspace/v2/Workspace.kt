package com.zenvavio.android.app.workspace.v2

import android.content.Intent
import android.os.Looper
import com.zenvavio.android.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** The workspace as the app starts it (V2Activity with a login URL), and the page's side of the bridge. */
class Workspace(loginUrl: String = LOGIN_URL, dat: String? = null) {
    val controller: ActivityController<V2Activity>
    val activity get() = controller.get()
    val fragment: V2Fragment
    val web: ShadowWebView
    /** What the page's JavaScript calls as window.androidInterface. */
    val bridge: V2Interface
    /** The page the editor WebView loaded when the workspace opened. */
    val firstUrl: String?

    init {
        val intent = Intent(RuntimeEnvironment.getApplication(), V2Activity::class.java).putExtra("loginUrl", loginUrl)
        if (dat != null) intent.putExtra("dat", dat)
        // Only create, then idle, so the fragment is attached and the first page load has happened
        // before start and resume.
        controller = Robolectric.buildActivity(V2Activity::class.java, intent).create()
        idle()
        fragment = activity.fragmentManager.findFragmentById(R.id.content_frame) as V2Fragment
        web = shadowOf(fragment.web)
        bridge = web.getJavascriptInterface("androidInterface") as V2Interface
        // Read before start and resume, which may load more pages.
        firstUrl = web.lastLoadedUrl
        controller.start().postCreate(null).resume().visible()
        idle()
    }

    /** Runs the main looper until idle and returns each URL the editor WebView loaded meanwhile. */
    fun idleCollectingUrls(): List<String> {
        val urls = mutableListOf<String>()
        val looper = shadowOf(Looper.getMainLooper())
        // One task at a time, so each intermediate URL is seen; a URL repeated in a row is
        // recorded once.
        while (!looper.isIdle) {
            looper.runOneTask()
            web.lastLoadedUrl?.let { if (urls.lastOrNull() != it) urls.add(it) }
        }
        return urls
    }

    /** Calls the bridge from another thread, as the WebView does. */
    fun fromPage(call: V2Interface.() -> Unit) {
        // join() makes sure the call itself has run; work it posts to the main looper still needs
        // idle().
        val t = Thread { bridge.call() }
        t.start()
        t.join()
    }

    companion object {
        const val LOGIN_URL = "http://simdif-edt.localhost:8765/login_v2.php?lang=en"

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Advances the main looper, giving background threads (AsyncTask, HTTP) real time, until done. */
        fun waitUntil(maxMillis: Long = 10000, done: () -> Boolean) {
            // t counts looper time, not wall time. Each round advances 50 ms and sleeps 20 ms, so
            // the default 10000 is 200 rounds, about 4 s of real sleep.
            var t = 0L
            while (!done()) {
                check(t < maxMillis) { "timed out" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
                t += 50
            }
        }
    }
}
