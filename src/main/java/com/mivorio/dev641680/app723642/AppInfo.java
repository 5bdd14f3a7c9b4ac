package com.mivorio.dev641680.app723642;

import android.content.Context;

/**
 * The app's name, as the screens show it (e.g. in "listening to" texts). A screen loads the name's
 * resource id once with getAppNameResId and reads the name with getAppName.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/** The string resource id of the app's label, 0 when the label is not a resource. */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name from its resource id, or the label itself when there is no resource. */
	public static String getAppName(Context context, int resId) {
		if (resId > 0) {
			return context.getString(resId);
		}
		// labelRes is 0 when the manifest gives the label as plain text, and loadLabel then reads
		// that text.
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
