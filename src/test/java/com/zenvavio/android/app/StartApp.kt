/*
 * Walks the app from its launcher intent through up to eight activities under Robolectric and
 * prints the texts each screen shows. start() tries to run BackendServer on port 8765 and builds
 * each activity with setup(). It prints the screen, then asks nextAppScreen for the next intent
 * the app started. Intents aimed at other packages are only printed. printScreen reads texts
 * through the recursive texts walk, which covers Compose semantics and classic TextViews, plus the
 * latest showing dialog and the latest toast. The server is stopped in the finally block only if
 * this run started it.
 */
package com.zenvavio.android.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer
import java.io.IOException

/**
 * The start command (README), not part of the test run (its name matches no test pattern):
 * `mvn -B test -Dtest=StartApp`. Starts the app as Android does, from the manifest's application
 * and launcher activity, with the stand-in backend, follows each activity the app starts and
 * prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // An IOException from start is taken to mean a server already listens on 8765. ownBackend
        // then stays false, so the finally block leaves that server running.
        val ownBackend = try {
            BackendServer.start(8765); true
        } catch (e: IOException) {
            println("Stand-in backend: ${e.message}; using the one already running"); false
        }
        try {
            val app = RuntimeEnvironment.getApplication()
            println("Application: ${app.javaClass.name}")
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var screens = 0
            // The check reads the old count before the increment, so at most eight screens are
            // built, numbered 1 to 8, even if the app keeps starting activities.
            while (intent != null && screens++ < 8) {
                val name = intent.component!!.className
                println("\n=== Screen $screens: $name")
                // setup() takes the activity through create, start, postCreate, resume and
                // visible, so the screen is laid out before its texts are read.
                val controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup()
                printScreen(controller.get())
                intent = nextAppScreen(app.packageName)
                if (intent == null) println("(stays on this screen: it starts nothing more)")
                else println("--> starts ${intent.component?.className}" + extras(intent))
                // An activity that already finished itself is left alone; any other is paused and
                // stopped before the next one is built.
                if (!controller.get().isFinishing) controller.pause().stop()
            }
        } finally {
            if (ownBackend) BackendServer.stop()
        }
    }

    /** The next activity of the app; what Android itself would show (a permission prompt, a store) is only named. */
    private fun nextAppScreen(packageName: String): Intent? {
        while (true) {
            // Waits up to 10000 ms for a started activity; null means nothing came and ends the
            // walk.
            val next = Screens.nextStartedActivity(10000) ?: return null
            if (next.component?.packageName == packageName) return next
            // An intent for another package is printed by its action and data and skipped, and the
            // loop waits again.
            println("  asks Android: ${next.action}" + (next.dataString?.let { " $it" } ?: ""))
        }
    }

    /**
     * Gives " with key=value, key=value" over every extra, or an empty string when the intent has
     * none.
     */
    private fun extras(intent: Intent): String =
        intent.extras?.keySet()?.joinToString(prefix = " with ", separator = ", ") { "$it=${intent.extras!!.get(it)}" } ?: ""

    private fun printScreen(activity: Activity) {
        texts(activity.window.decorView).forEach { println("  | " + it.replace("\n", "\n  | ")) }
        // Only the latest dialog, and only while it is still showing, is printed.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("  dialog:")
            texts(dialog.window!!.decorView).forEach { println("  | " + it.replace("\n", "\n  | ")) }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
    }

    private fun texts(view: View): List<String> {
        // A hidden view adds nothing, and neither do its children.
        if (!view.isShown) return emptyList()
        val out = mutableListOf<String>()
        // A Compose host adds the text of each merged semantics node.
        if (view is RootForTest) {
            view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
            }
        }
        when {
            // The first matching branch wins. An EditText shows its text in brackets, or its hint
            // when the text is empty, or [] when both are empty. A non-empty TextView adds its
            // text, and only other ViewGroups are walked into.
            view is EditText -> out.add("[${view.text.ifEmpty { view.hint ?: "" }}]")
            view is TextView && view.text.isNotEmpty() -> out.add(view.text.toString())
            view is ViewGroup -> for (i in 0 until view.childCount) out.addAll(texts(view.getChildAt(i)))
        }
        return out
    }
}
