/*
 * Gathers app version, OS release, device model, system-locale country and app language once at
 * construction, then formats them into an HTML footer line and an SDK version string.
 */
package app.support;

import com.zenvavio.android.R;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import app.core.AppPreferences;

public class DeviceInfo {
	private final String versionName;
	private final String deviceModel, country, osVersion, appInfo, language;
	final private Context context;

	public DeviceInfo(Context ctx) {
		final var packageManager = ctx.getPackageManager();
		String versionName;
		try {
			versionName = packageManager.getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup is reported as a non-fatal exception, and the version falls
			// back to "0.0".
			AppAnalytics.logException(Thread.currentThread().getName(), e, false);
			versionName = "0.0";
		}
		appInfo = ctx.getString(R.string.sdk_version) + versionName + " (" + ctx.getString(R.string.value_simpledifai) + "Store)";
		this.versionName = versionName;
		osVersion = Build.VERSION.RELEASE;
		deviceModel = Build.MODEL;
		// Country comes from the first locale of the system resources, not the app configuration.
		country = Resources.getSystem().getConfiguration().getLocales().get(0).getCountry();
		var lang = AppPreferences.getInstance().getLanguage();
		// Maps the language codes in and iw to id and he.
		if (lang.equals("in")) lang = "id";
		else if (lang.equals("iw")) lang = "he";
		language = lang;
		context = ctx;
	}

	public String getVersionName() {
		return versionName;
	}

	public String describe(boolean mobileDataConnection) {
		// Network reads 3G when mobileDataConnection is true, else Wifi; the result is grey HTML
		// text followed by line breaks.
		return ("<small><font color=\"#BFBFBF\">|| "
				+ country
				+ " || Lang: " + language
		+ " || SimDif: " + versionName
		+ " || OS: " + osVersion
		+ " || Device: " + deviceModel
		+ " || Network: " + (mobileDataConnection ? "3G" : "Wifi") + " || </font></small><br><br>&nbsp;&nbsp;");
	}

	public String getAppInfo() {
		return appInfo;
	}
}
