/*
 * Clicks through WelcomeActivity's Compose pager, finding each button by its string resource.
 * Register must start V2Activity for a result, with request code 1133 and a loginUrl made of
 * regular_register_url plus en. Login must start LoginActivity and finish the welcome screen.
 * tearDown pauses, stops and destroys the activity that the test built.
 */
package com.zenvavio.android.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenvavio.android.R
import com.zenvavio.android.app.workspace.v2.V2Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The welcome pager's Next, Register and Login buttons. */
@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    /**
     * An empty compose rule reaches the Compose content of the activity the test builds itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var welcome: ActivityController<WelcomeActivity>

    @After
    fun tearDown() {
        welcome.pause().stop().destroy()
    }

    @Test
    fun nextThenRegisterOpensTheRegisterPageAndLoginGoesBack() {
        welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        val activity = welcome.get()

        // Register is looked up only after Next is clicked, so it is expected on a later page of
        // the pager.
        compose.onNodeWithText(activity.getString(R.string.action_next)).performClick()
        compose.onNodeWithText(activity.getString(R.string.register)).performClick()
        val register = shadowOf(activity).nextStartedActivityForResult
        assertEquals(V2Activity::class.java.name, register.intent.component!!.className)
        assertEquals(1133, register.requestCode)
        assertEquals(activity.getString(R.string.regular_register_url) + "en", register.intent.getStringExtra("loginUrl"))

        // Login is clicked on the same activity after Register was started, and the welcome screen
        // must then be finishing.
        compose.onNodeWithText(activity.getString(R.string.action_login)).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
