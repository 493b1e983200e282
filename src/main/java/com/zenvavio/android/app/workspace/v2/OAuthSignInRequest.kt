/*
 * Parses a JSON string into an OAuthSignInRequest. It returns null instead of throwing when the
 * text is not a usable sign-in payload.
 */
package com.zenvavio.android.app.workspace.v2

import org.json.JSONException
import org.json.JSONObject

data class OAuthSignInRequest(
    val provider: String,
    val type: String,
    val uid: String,
    val btnType: String?,
    val returnUrl: String?
) {
    companion object {
        fun parse(jsonString: String): OAuthSignInRequest? {
            try {
                val jsonObject = JSONObject(jsonString)
                // A missing "provider" key yields null; a missing "type" or "uid" makes getString
                // throw JSONException, which the catch also turns into null.
                return if (!jsonObject.has("provider")) {
                    null
                } else {
                    // Blank or whitespace-only optional fields become null, so {"btn_type":"  "}
                    // gives btnType = null rather than an empty string.
                    OAuthSignInRequest(
                        provider = jsonObject.getString("provider"),
                        type = jsonObject.getString("type"),
                        uid = jsonObject.getString("uid"),
                        btnType = jsonObject.optString("btn_type", "").trim()
                            .let { if (it.isNotEmpty()) it else null },
                        returnUrl = jsonObject.optString("return_url", "").trim()
                            .let { if (it.isNotEmpty()) it else null })
                }
            } catch (e: JSONException) {
                return null
            }
        }
    }
}
