/*
 * Hosts the first screen a user meets, a two-page Compose pager, and routes its button events to
 * other activities. On creation the activity builds demo and register URLs from string resources
 * plus a language value, may ask for the notification permission, and then sets MainScreen as its
 * content. Register and Demo open V2Activity with one of those URLs under "loginUrl" and wait for
 * a result, and any result then leads on to LoginActivity. Register, Demo, Next and BackToLogin
 * are each logged to Firebase Analytics as a "welcome" event with a "destination" parameter.
 */
package com.zenvavio.android.app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.zenvavio.android.R
import com.zenvavio.android.app.workspace.v2.V2Activity
import com.zenvavio.android.service.LanguageService
import com.zenvavio.android.ui.widget.WidgetEvent
import state.AppState
import theme.AppTheme
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.tooling.preview.Preview
import com.zenvavio.android.ui.sceen.MultiDevicesScreen
import kotlinx.coroutines.launch

class WelcomeActivity : BaseActivity(){
    /**
     * Set in onCreate before setContent, so the click handlers, which only run after composition,
     * always see it initialised.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private val appState = AppState.getInstance()

    /**
     * Prompts for POST_NOTIFICATIONS only when the AppState count is zero and the device runs
     * Android 13 or newer. If the permission is already granted, or a rationale should be shown,
     * it returns without a prompt, so the system dialog appears only in the else branch.
     */
    private fun requestNotificationPermission() {
        if (appState.count() > 0)
            return

        // In Android 13 (API level 33) and higher, the app must request the runtime POST_NOTIFICATIONS permission before it can send notifications to the user
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return

        NotificationManagerCompat.from(this)

        // prompt for permission
        when {
            // If the user has already granted the permission
            ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED -> log("notify(NOTIFICATION_ID, builder.build())")

            // The user dismissed the prompt earlier
            ActivityCompat.shouldShowRequestPermissionRationale(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) -> log("The user is requesting a reason for allowing notification permissions.")

            else -> {
                // Directly ask for the permission.
                log("ActivityCompat#requestPermissions")
                // Request code 0 is passed, and no permission-result callback is overridden in
                // this class, so the user's answer is not acted on here.
                ActivityCompat.requestPermissions(
                    this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),0
                )
            }
        }
    }

    private fun log(s: String) {

    }

    /**
     * Ignores requestCode and resultCode, so whatever V2Activity returns for request 1133 from
     * Register or Demo leads to LoginActivity. This activity then finishes itself, so Back from
     * the login screen does not return here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val languageService = LanguageService(this)
        val language = languageService.serverLanguage()
        // The language value is appended directly with no separator, so the resource string must
        // end where a language suffix belongs, e.g. a base ending in "lang=" followed by "en".
        val demoUrl = getString(R.string.demo_url) + language
        val registerUrl = getString(R.string.regular_register_url) + language

        firebaseAnalytics = Firebase.analytics

        // ASK FOR NOTIFICATION PERMISSION
        requestNotificationPermission()

        setContent {
            AppTheme {
                Surface(color = MaterialTheme.colors.primary) {
                    // With userScrollEnabled false, swiping cannot move the pager, and only the
                    // Next event on the first page advances it.
                    MainScreen(
                        userScrollEnabled = false,
                        onButtonClicked = {
                            when (it) {
                                WidgetEvent.Register -> {
                                    val bundle = Bundle()
                                    bundle.putString("destination", "register")

                                    firebaseAnalytics.logEvent("welcome", bundle)

                                    val intent = Intent(this, V2Activity::class.java).apply {
                                        putExtra("loginUrl", registerUrl)
                                    }
                                    // Launched for a result so that onActivityResult runs when
                                    // V2Activity finishes, and the flow continues to
                                    // LoginActivity.
                                    startActivityForResult(intent, 1133)
                                }
                                WidgetEvent.Demo -> {
                                    val bundle = Bundle()
                                    bundle.putString("destination", "demo")

                                    firebaseAnalytics.logEvent("welcome", bundle)

                                    val intent = Intent(this, V2Activity::class.java).apply {
                                        putExtra("loginUrl", demoUrl)
                                    }
                                    startActivityForResult(intent, 1133)
                                }
                                // Only logs the event; the move to the second page is done inside
                                // MainScreen.
                                WidgetEvent.Next -> {
                                    val bundle = Bundle()
                                    bundle.putString("destination", it.destination)

                                    firebaseAnalytics.logEvent("welcome", bundle)
                                }
                                WidgetEvent.BackToLogin -> {
                                    val bundle = Bundle()
                                    bundle.putString("destination", "login")

                                    firebaseAnalytics.logEvent("welcome", bundle)

                                    val intent = Intent(this, LoginActivity::class.java)
                                    startActivity(intent)
                                    // Finishing removes the welcome screen from the back stack
                                    // once the login screen has been started.
                                    finish()
                                }
                                else -> {
                                    log("No action for `$it`")
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Shows a fixed two-page horizontal pager whose page content is chosen from the pager's current
 * page, not from the page index the pager passes in. Events from page 1 go straight to the caller,
 * while events from page 0 are wrapped so that Next also scrolls the pager.
 */
@Composable
fun MainScreen(
    userScrollEnabled: Boolean = false,
    onButtonClicked: (WidgetEvent) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val pagerState = rememberPagerState { 2 }
    // derivedStateOf makes readers recompose only when currentPage changes, not on every change of
    // scroll offset during the animation.
    val selectedTabIndex by remember { derivedStateOf { pagerState.currentPage } }

    Box {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            HorizontalPager(
                modifier = Modifier.fillMaxSize().weight(1f),
                state = pagerState,
                userScrollEnabled = userScrollEnabled
            ) { page ->
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (selectedTabIndex == 1) {
                        MultiDevicesScreen(true, onButtonClicked)
                    } else {
                        MultiDevicesScreen {
                            // "Next" on the first page moves the pager to the second page
                            if (it == WidgetEvent.Next) {
                                // animateScrollToPage suspends, so it is launched in the
                                // composition's scope. The event still reaches onButtonClicked
                                // right away, without waiting for the animation to finish.
                                scope.launch {
                                    pagerState.animateScrollToPage(page = 1)
                                }
                            }
                            onButtonClicked(it)
                        }
                    }
                }
            }
        }
    }

}

@Preview(showBackground = true, locale = "en")
@Composable
fun DefaultPreviewWelcome() {
    AppTheme {
        // The empty lambda drops every event, so buttons do nothing in the preview, and the pager
        // stays on page 0 because the default disables swiping.
        MainScreen { }
    }
}

/**
 * Logs under the tag "ScreenSize" and shows the current configuration's width and height in dp and
 * its density in dpi, e.g. "W: 411dp, H: 891dp, D: 420". The log runs again on every
 * recomposition.
 */
@Composable
fun PrintScreenSize() {
    val stringSize =
        LocalConfiguration.current.run { "W: ${screenWidthDp}dp, H: ${screenHeightDp}dp, D: $densityDpi" }
    Log.d("ScreenSize", stringSize)
    Text(text = stringSize)
}
