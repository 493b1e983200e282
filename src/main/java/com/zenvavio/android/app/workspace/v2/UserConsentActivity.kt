/*
 * Shows a consent screen whose accept button follows the checkbox. Pressing accept stores consent
 * in AppPreferences and closes the activity, while leaving with back stores nothing.
 */
package com.zenvavio.android.app.workspace.v2

import android.os.Bundle
import android.util.Log
import android.view.View
import app.core.AppPreferences
import com.zenvavio.android.app.BaseActivity
import app.ui.binding.ItemDetailBinding

class UserConsentActivity : BaseActivity() {

    private val binding: ItemDetailBinding by lazy {
        ItemDetailBinding.inflate(layoutInflater)
    }

    private fun onConsentToggled(view: View) {
        // Runs on every click, so unchecking the box disables accept again.
        binding.actionButton.isEnabled = binding.checkBox.isChecked
    }

    private fun onAcceptClicked(view: View) {
        AppPreferences.getInstance().setUserConsent(true)
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Log.i("UserConsent", "back")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.rootView)
        binding.checkBox.setOnClickListener(::onConsentToggled)
        binding.actionButton.setOnClickListener(::onAcceptClicked)
    }
}
