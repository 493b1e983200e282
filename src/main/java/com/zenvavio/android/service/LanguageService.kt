/*
 * Translates between the language codes kept in preferences or sent to the server and the codes
 * Android locales use. updateLanguageAsPreference maps the stored code to an Android one and
 * applies it through updateResource, which changes the default locale and this context's
 * resources. serverLanguage goes the other way, reading the stored code or the device locale.
 */
package com.zenvavio.android.service

import android.content.Context
import app.core.AppPreferences
import java.util.Locale

class LanguageService(private val ctx: Context) {
    private val pref = AppPreferences.getInstance()

    private fun updateResource(code: String) {
        // Only a zh code with a region part is split, e.g. "zh-tw" gives Locale("zh", "TW").
        val locale: Locale = if (code.startsWith("zh") && code.length > 2) {
            val parts = code.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            Locale(parts[0], parts[1].uppercase(Locale.getDefault()))
        } else {
            Locale(code)
        }
        // Locale.setDefault is process-wide, while the configuration update affects only this
        // context's resources.
        Locale.setDefault(locale)
        val res = ctx.resources
        val conf = res.configuration
        conf.setLocale(locale)
        res.updateConfiguration(conf, res.displayMetrics)
    }

    /**
     * Get language code used by the server
     */
    fun serverLanguage(): String {
        // With no stored language the device locale is used; Chinese keeps its country, e.g. zh
        // and TW give "zh-TW", returned as "zh-tw".
        val code: String? = if (AppPreferences.getInstance().language == "") {
            val locale = ctx.resources.configuration.locale
            if (locale.language == "zh") locale.language + "-" + locale.country else locale.language
        } else {
            AppPreferences.getInstance().language
        }
        // Android to web differentials
        when (code) {
            "fil" -> return "tl"
            "iw" -> return "he"
            "in" -> return "id"
        }
        return code!!.lowercase(Locale.ROOT)
    }

    fun updateLanguageAsPreference() {
        // An empty preference leaves the resources and the default locale unchanged.
        if (pref.language.isEmpty()) return

        // Differentials from Web Language codes to Android ones
        val locale: String = when (pref.language) {
            "be", "hy", "ka", "kk", "uz" -> // fall back to Russian
                "ru"

            "id" ->
                "in"

            "he" ->
                "iw"

            else ->
                pref.language
        }
        updateResource(locale)
    }
}
