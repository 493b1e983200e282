/*
 * Caches the resource configuration and density through init(), turns the screen size and long
 * classes into letter codes for a summary string, and answers smallest-width and tablet queries.
 * init() must run with non-null resources before getSmallestWidthDp or isTablet.
 */
package app.support;

import android.content.res.Configuration;
import android.content.res.Resources;

public abstract class ScreenInfo {

	private static int dpi;
	private static String sizeClass; // Screen "size" types are: Normal, Small, Large, xLarge, Unknown
	private static String longClass; // Whether the screen is "long" (wider aspect ratio) or not
	private static Configuration configuration;
	private static String summary;

	public static int getSmallestWidthDp() {
		return Math.min(configuration.screenHeightDp, configuration.screenWidthDp);
	}

	public static void init(Resources res) {
		if (res == null) return;
		configuration = res.getConfiguration();
		dpi = res.getDisplayMetrics().densityDpi;

		final var sizeClassInt = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Size values 0 to 4 map to U, S, N, L and X, and any higher value is shown as its number.
		sizeClass = sizeClassInt < 1 ? "U" :
				sizeClassInt < 2 ? "S" :
				sizeClassInt < 3 ? "N" :
				sizeClassInt < 4 ? "L" :
				sizeClassInt < 5 ? "X" :
				String.valueOf(sizeClassInt);

		// Shifting by four turns the long bits into 0, 1 or 2, read as U, N and Y.
		var longClassInt = (configuration.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) >> 4;
		longClass = longClassInt < 1 ? "U" :
				longClassInt < 2 ? "N" :
				longClassInt < 3 ? "Y" :
				String.valueOf(longClassInt);

		summary = ("\nDPI: " + dpi
				+ " Size: " + sizeClass
	            + "  Long: " + longClass
	             + "  W: " + configuration.screenWidthDp
	             + "  H: " + configuration.screenHeightDp
		);
	}

	public static boolean isTablet() {
		// A smallest width of 600dp counts as a tablet, but exactly 520 does not.
		return getSmallestWidthDp() > 520;
	}

}
