package app.support;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Static wrapper over FirebaseAnalytics; most methods silently skip logging until init() has run.
 */
public abstract class AppAnalytics {
	// Set by init(); while it is unset the logging methods do nothing.
	private static volatile FirebaseAnalytics analytics;

	public static void init(Context appContext) {
		// Taking the application context keeps the shared instance from holding on to an Activity.
		final Context app = appContext.getApplicationContext();
		// Synchronized so concurrent callers create a single instance.
		synchronized (AppAnalytics.class) {
			if (analytics == null) analytics = FirebaseAnalytics.getInstance(app);
		}
	}

	private static FirebaseAnalytics getAnalytics() {
		var fb = analytics;
		if (fb == null) {
			Log.w("AppAnalytics", "AppAnalytics used before init(); call AppAnalytics.init from Application");
			return null;
		}
		return fb;
	}

	public static void logLogin(String method, long userTiming) {
		var fb = getAnalytics();
		if (fb == null) return;
		var b = new Bundle();
		b.putString("method", method);
		// A negative userTiming means "not measured" and leaves user_timing out of the event.
		if (userTiming >= 0) b.putLong("user_timing", userTiming);
		fb.logEvent("login", b);
	}

	/**
	 * Fetches its own instance from the context, so it logs even when init() has not been called.
	 */
	public static void logServerUpgrade(Context ctx, String name, double grossSum, String currency, String transactionID, String affiliation) {
		var fb = FirebaseAnalytics.getInstance(ctx.getApplicationContext());
		logEcommerce(fb, name, grossSum, currency, transactionID, affiliation, "ServerCallback");
	}

	/** Wrapper for social logins (Google/Facebook/Apple). If isNewUser is true, logs as sign_up instead of login. */
	public static void logOAuthLogin(String providerName, boolean isNewUser, long userTiming) {
		// Sign-ups send only the provider name; userTiming is used only on the login path.
		if (isNewUser) {
			// New OAuth users are reported as sign_up with the provider name only
			switch (providerName.toLowerCase()) {
				case "google": logGoogleLogin(true); break;
				case "facebook": logFacebookLogin(true); break;
				case "apple": logAppleLogin(true); break;
				// Any provider other than google or facebook is reported as Apple, here and in
				// oauthMethodName.
				default: logAppleLogin(true);
			}
		} else {
			logLogin(oauthMethodName(providerName), userTiming);
		}
	}

	// OAuth provider label used as the login method.
	private static String oauthMethodName(String providerName) {
		switch (providerName.toLowerCase()) {
			case "google":   return "Google OAuth";
			case "facebook": return "Facebook OAuth";
			case "apple":    return "Apple OAuth";
			default:         return "Apple OAuth";
		}
	}

	/**
	 * Maps the google_oauth / facebook_oauth method labels to the OAuth
	 * provider name. Returns null when the label is not one we can map.
	 */
	private static String mapOAuthLabel(String label) {
		if (label == null) return null;
		if ("google_oauth".equals(label)) {
			return "Google OAuth";
		}
		if ("facebook_oauth".equals(label)) {
			return "Facebook OAuth";
		}
		return null;
	}

	/** Sign-in failure without a user_timing measurement. */
	public static void logSignInFailed(String method, String label) {
		logSignInFailedDetailed(method, label, -1, null, null);
	}

	/** Sign-in failure with a user_timing measurement and a count. */
	public static void logSignInFailedCounted(String method, String label, long userTiming, Long count) {
		logSignInFailedDetailed(method, label, userTiming, count, null);
	}

	/** Sign-in failure with a user_timing measurement. */
	public static void logSignInFailedTimed(String method, String label, long userTiming) {
		logSignInFailedDetailed(method, label, userTiming, null, null);
	}

	/**
	 * Logs a login_failed event. A label starting with onValidCredential is
	 * reported as a login instead. A non-empty comment is sent in place of
	 * the label.
	 */
	public static void logSignInFailedDetailed(String method, String label, long userTiming, Long count, String comment) {
		// The equals test is already covered by startsWith; any label with this prefix counts as a
		// successful login rather than a failure.
		if (label != null && (label.equals("onValidCredential")
				|| label.startsWith("onValidCredential"))) {
			// Only google_oauth and facebook_oauth get mapped; other methods pass through as they
			// are, and null becomes "unknown".
			var mapped = mapOAuthLabel(method);
			logLogin(mapped != null ? mapped : (method != null ? method : "unknown"), userTiming);
			return;
		}
		var fb = getAnalytics();
		if (fb == null) return;
		var b = new Bundle();
		// Null method and label become empty strings, so every login_failed event has both keys.
		b.putString("method", method != null ? method : "");
		// A non-empty comment replaces the label.
		b.putString("label", (comment != null && !comment.isEmpty()) ? comment : (label != null ? label : ""));
		b.putString("action", "Sign In");
		if (userTiming >= 0) b.putLong("user_timing", userTiming);
		if (count != null) b.putLong("count", count);
		fb.logEvent("login_failed", b);
	}

	/** Logs a "CallBack error" event with the given action and label. */
	public static void logCallbackError(String action, String label) {
		logEvent("CallBack error", action, label, 0);
	}

	/**
	 * The category is normalized by eventName; count is always sent, even when it is 0.
	 */
	public static void logEvent(String category, String action, String label, long count) {
		var fb = getAnalytics();
		if (fb == null) return;
		var name = eventName(category);
		var b = new Bundle();
		if (action != null) b.putString("action", action);
		if (label != null) b.putString("label", label);
		b.putLong("count", count);
		fb.logEvent(name, b);
	}

	/** Logs a timing event named after the category, with user_timing, action and label. */
	public static void logTiming(String category, long value, String action, String label) {
		var fb = getAnalytics();
		if (fb == null) return;
		var name = eventName(category);
		var b = new Bundle();
		b.putLong("user_timing", value);
		if (action != null) b.putString("action", action);
		if (label != null) b.putString("label", label);
		fb.logEvent(name, b);
	}

	public static void logAppleLogin(boolean signup) {
		var fb = getAnalytics();
		if (fb == null) return;
		var b = new Bundle();
		String event;
		if (signup) {
			b.putString("sign_up_method", "Apple");
			event = "sign_up";
		} else {
			b.putString("method", "Apple OAuth");
			event = "login";
		}
		fb.logEvent(event, b);
	}

	public static void logFacebookLogin(boolean signup) {
		var fb = getAnalytics();
		if (fb == null) return;
		var b = new Bundle();
		String event;
		if (signup) {
			b.putString("sign_up_method", "Facebook");
			event = "sign_up";
		} else {
			b.putString("method", "Facebook OAuth");
			event = "login";
		}
		fb.logEvent(event, b);
	}

	public static void logGoogleLogin(boolean signup) {
		var fb = getAnalytics();
		if (fb == null) return;
		var b = new Bundle();
		String event;
		if (signup) {
			b.putString("sign_up_method", "Google");
			event = "sign_up";
		} else {
			b.putString("method", "Google OAuth");
			event = "login";
		}
		fb.logEvent(event, b);
	}

	public static void logSecondLogin(String key) {
		var fb = getAnalytics();
		if (fb == null) return;
		var b = new Bundle();
		b.putString("screen_name", key);
		fb.logEvent("second_login", b);
	}

	/**
	 * Like logServerUpgrade, this bypasses init() and logs the four-step funnel view_item,
	 * add_to_cart, begin_checkout and purchase.
	 */
	public static void logPurchase(Context ctx, String productID, String transactionID, double price, String currency, String reason) {
		var fb = FirebaseAnalytics.getInstance(ctx.getApplicationContext());
		logEcommerce(fb, productID, price, currency, transactionID, reason, "onPurchaseEvent");
	}

	private static void logEcommerce(FirebaseAnalytics fb, String productID, double price, String currency, String transactionID, String reason, String coupon) {
		var item = new Bundle();
		item.putString("item_name", "Upgrade");
		item.putString("item_id", productID);
		item.putDouble("price", price);
		item.putString("coupon", coupon);
		// One item bundle is shared by all four events; its coupon is the fixed source tag, not
		// reason.
		var items = new Parcelable[] {item};

		var viewItemParams = new Bundle();
		viewItemParams.putDouble("value", price);
		viewItemParams.putString("currency", currency);
		viewItemParams.putParcelableArray("items", items);
		fb.logEvent("view_item", viewItemParams);

		var addToCartParams = new Bundle();
		addToCartParams.putDouble("value", price);
		addToCartParams.putString("currency", currency);
		addToCartParams.putParcelableArray("items", items);
		fb.logEvent("add_to_cart", addToCartParams);

		var beginCheckoutParams = new Bundle();
		beginCheckoutParams.putDouble("value", price);
		beginCheckoutParams.putString("currency", currency);
		beginCheckoutParams.putString("coupon", coupon);
		beginCheckoutParams.putParcelableArray("items", items);
		fb.logEvent("begin_checkout", beginCheckoutParams);

		var purchaseParams = new Bundle();
		purchaseParams.putString("transaction_id", transactionID);
		// A null reason leaves affiliation out of the purchase event.
		if (reason != null) purchaseParams.putString("affiliation", reason);
		purchaseParams.putString("currency", currency);
		purchaseParams.putDouble("value", price);
		purchaseParams.putParcelableArray("items", items);
		fb.logEvent("purchase", purchaseParams);
	}

	/** Normalizes arbitrary strings to an event name: trimmed and lowercased,
	 * space, - and . become `_`, other characters outside [a-z0-9_] are dropped,
	 * a leading digit gets an `e` prefix, at most 40 chars; an empty result
	 * becomes "event". Example:
	 * "callback error" -> "callback_error" <br> "login_logged" -> "login_logged" (unchanged). */
	static String eventName(String raw) {
		if (raw == null || raw.isEmpty()) return "event";
		var s = raw.trim().toLowerCase();
		var sb = new StringBuilder();
		// The 40-char cap is checked before each append, so a leading 'e' plus a digit can end at
		// 41 chars; that case is cut back to 40 below.
		for (var i = 0; i < s.length() && sb.length() < 40; i++) {
			var c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') {
				// Example: "2fa" becomes "e2fa". The check at the end then never finds a leading
				// digit.
				if (sb.length() == 0 && c >= '0' && c <= '9') sb.append('e'); // must start with a letter
				sb.append(c);
			} else if (c == ' ' || c == '-' || c == '.') {
				sb.append('_');
			}
			// otherwise drop
		}
		// Input made only of dropped characters, like "@@", ends here as "event".
		if (sb.length() == 0) return "event";
		if (sb.charAt(0) >= '0' && sb.charAt(0) <= '9') return "e_" + sb;
		if (sb.length() > 40) return sb.substring(0, 40);
		return sb.toString();
	}

	/** Logs an exception as an app_exception event. */
	public static void logException(String tag, Throwable e, boolean fatal) {
		var fb = getAnalytics();
		if (fb == null) return;
		var b = new Bundle();
		b.putString("thread", tag == null ? "" : tag);
		b.putBoolean("fatal", fatal);
		// Truncate the label to 100 chars
		var lbl = e != null ? e.toString() : "null";
		// Example: a 150-char exception string is sent as its first 100 chars.
		if (lbl.length() > 100) lbl = lbl.substring(0, 100);
		b.putString("label", lbl);
		fb.logEvent("app_exception", b);
	}

	public static void logWelcome(String destination) {
		var fb = getAnalytics();
		if (fb == null) return;
		var b = new Bundle();
		b.putString("destination", destination);
		fb.logEvent("welcome", b);
	}

	/** Logs a publish event with a count and a user_timing. */
	public static void logPublish(int count, long userTimingMs) {
		var fb = getAnalytics();
		if (fb == null) return;
		var b = new Bundle();
		b.putLong("count", count);
		b.putLong("user_timing", userTimingMs);
		fb.logEvent("publish", b);
	}

	public static void logReviewPopup() {
		var fb = getAnalytics();
		if (fb == null) return;
		fb.logEvent("review_popup", null);
	}

	/** Logs session readiness as a timing event and as a session_ready event valued in seconds. */
	public static void logSessionReady(long userTimingMs, long readyCount) {
		var fb = getAnalytics();
		if (fb == null) return;
		// Sent as a timing under the category "v2" with readyCount as the label; the second event
		// value divides userTimingMs by 1000.
		logTiming("v2", userTimingMs, "session ready", String.valueOf(readyCount));
		var b = new Bundle();
		// Example: 2500 becomes 2.5.
		b.putDouble("value", userTimingMs / 1000.0);
		fb.logEvent("session_ready", b);
	}

	/** Logs a sign_up event for a sign-up with credentials. */
	public static void logSignUp() {
		var fb = getAnalytics();
		if (fb == null) return;
		// Produces two events: a generic "v2" event with count 1 and a standard sign_up event.
		logEvent("v2", "sign_up", "onCredentials", 1);
		var b = new Bundle();
		b.putString("sign_up_method", "onCredentials");
		fb.logEvent("sign_up", b);
	}

	/** Sets the os_font_scale user property, rounded to two decimals. */
	public static void logFontScale(float scale) {
		var fb = getAnalytics();
		if (fb == null) return;
		// Example: 1.15f becomes 115, then 1.15; this gives at most two decimals.
		fb.setUserProperty("os_font_scale", String.valueOf(Math.round(scale * 100) / (double) 100));
	}

}
