package com.mivorio.dev641680.app723642;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: it shows nothing. The screens hand it
 * their content-ad layout, which stays as the layout has it.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Would load a content ad into the layout (which may be null); shows nothing. */
	public static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	/** Would refresh the ads shown when a screen comes back; there are none. */
	public static void refresh() {
	}
}
