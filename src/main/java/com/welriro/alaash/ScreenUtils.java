package com.welriro.alaash;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device's screen, read from its configuration and display metrics.
 */
final class ScreenUtils {

	private ScreenUtils() {
	}

	/**
	 * A large or extra-large screen counts as a tablet.
	 */
	static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Width of the display in pixels.
	 */
	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
