package com.mivorio.dev641680.app723642;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;

/**
 * Styles a screen with its theme's colors.
 */
public final class ActivityStyler {

	private ActivityStyler() {
	}

	/** Gives the status bar the theme's dark primary color, where the system has one to color. */
	public static void apply(Activity activity) {
		int color = resolveColor(activity, R.attr.colorPrimaryDark);
		// setStatusBarColor exists only from API 21, so older systems keep their own status bar.
		if (color != -1 && Build.VERSION.SDK_INT >= 21) {
			activity.getWindow().setStatusBarColor(color);
		}
	}

	/** The color that the context's theme gives the attribute, or -1 when it gives none. */
	public static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, -1);
		// The array goes back to the system's pool here and must not be read after this line.
		values.recycle();
		return color;
	}
}
