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
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.zenvavio.android.app.workspace.v2.V2Activity
import com.zenvavio.android.service.LanguageService
import com.zenvavio.android.ui.widget.WidgetEvent
import state.AppState
import theme.AppTheme

class WelcomeActivity : BaseActivity(){
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private val instance = AppState.getInstance()

    private fun requestNotificationPermission() {
        // Skip the prompt whenever AppState already holds at least one entry, so only a state with
        // a count of zero reaches the permission check.
        if (instance.count() > 0)
            return

        // In Android 13 (API level 33) and higher, the app must request the runtime POST_NOTIFICATIONS permission before it can send notifications to the user
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return

        // The result is not used, and the permission prompt below works without it.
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
                // Request code 0 is not handled here. The grant or denial only changes what
                // Android allows later and does not change this screen.
                ActivityCompat.requestPermissions(
                    this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),0
                )
            }
        }
    }

    private fun log(s: String) {

    }

    /**
     * Any activity result, from either V2Activity launch with request code 1133, sends the user to
     * LoginActivity and closes this screen. The request code and result code are not checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val languageService = LanguageService(context = this)
        val language = languageService.serverLanguage()
        // The language code is appended directly to the demo URL, so the string resource must end
        // where a language value can follow.
        val demoUrl = getString(R.string.demo_url) + language
        val registerUrl = getString(R.string.regular_register_url) + language

        // This must be assigned before setContent, because every event handler logs through
        // firebaseAnalytics.
        firebaseAnalytics = Firebase.analytics

        // ASK FOR NOTIFICATION PERMISSION
        requestNotificationPermission()

        setContent {
            AppTheme {
                Surface(color = MaterialTheme.colors.primary) {
                    MainScreen(
                        isUpgrade = false,
                        onAction = {
                            when (it) {
                                // Register and Demo log the same "welcome" event and differ only
                                // in the destination tag and the URL handed to V2Activity.
                                WidgetEvent.Register -> {
                                    val bundle = Bundle()
                                    bundle.putString("destination", "register")

                                    firebaseAnalytics.logEvent("welcome", bundle)

                                    val intent = Intent(this, V2Activity::class.java).apply {
                                        putExtra("loginUrl", registerUrl)
                                    }
                                    // The result of this launch is handled in onActivityResult,
                                    // which moves on to login.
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
                                // Next only logs the event with the destination carried by the
                                // event. It does not navigate.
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
                                    // Finishing this activity keeps it out of the back stack, so
                                    // Back from login does not return here.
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

    companion object
}
