package app.support;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Opens URLs in a Custom Tab.
 */
public final class BrowserLauncher {
	public static final BrowserLauncher INSTANCE = new BrowserLauncher();

	private BrowserLauncher() { }

	/**
	 * Open the given URL in a Custom Tab. Blank URLs and URLs without a
	 * scheme are only logged.
	 */
	public void	openUrl(Context context, String rawUrl) {
		String message;
		// A null rawUrl throws here; blank input is only logged.
		if (rawUrl.isBlank()) {
			message = "openUrl called with blank URL";
		} else {
			var uri = Uri.parse(rawUrl);
			// Any scheme passes this check, not only http/https.
			if (uri.getScheme() != null) {
				try {
					var customTabs = new CustomTabsIntent.Builder()
							.setShowTitle(true)
							.build();

					customTabs.launchUrl(context, uri);
				} catch (ActivityNotFoundException e) {
					// Without a browser that can handle the URL, the failure is logged and not
					// thrown.
					Log.e("AuthHelper", "No browser available to open URL: " + rawUrl, e);
				}
				return;
			}
			message = "openUrl called with invalid URL: " + rawUrl;
		}
		Log.e("AuthHelper", message);
	}
}
