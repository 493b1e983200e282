/*
 * Static helpers that add optional type, user, button and return-URL fields to a request, either
 * as JSON keys or as URL query parameters. A null or empty value is skipped, so no blank field is
 * sent.
 */
package iab;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UrlHelper {

    public static void addButtonFields(JSONObject json, String btnType, String returnUrl)
            throws JSONException {
        if (!TextUtils.isEmpty(btnType)) {
            json.put("btn_type", btnType);
        }
        if (!TextUtils.isEmpty(returnUrl)) {
            json.put("return_url", returnUrl);
        }
    }

    /**
     * Parameters are appended after any query already in url, in the order type, uid, btn_type,
     * return_url, and Uri.Builder encodes each value. For example, base "x" with type "a" and uid
     * "7" gives "x?type=a&uid=7".
     */
    public static String buildUrl(String url, String type, String uid, String btnType, String returnUrl) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (!TextUtils.isEmpty(type)) {
            builder.appendQueryParameter("type", type);
        }
        if (!TextUtils.isEmpty(uid)) {
            builder.appendQueryParameter("uid", uid);
        }
        if (!TextUtils.isEmpty(btnType)) {
            builder.appendQueryParameter("btn_type", btnType);
        }
        if (!TextUtils.isEmpty(returnUrl)) {
            builder.appendQueryParameter("return_url", returnUrl);
        }
        return builder.build().toString();
    }

}
