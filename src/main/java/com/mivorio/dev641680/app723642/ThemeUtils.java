package com.mivorio.dev641680.app723642;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours that the station screens take from a theme, such as their toolbar_theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource that a theme attribute points at, or 0 when the theme does not set it. */
	static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so a chain of attribute references is followed to the final
		// resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	static int getTextColor(Context themed) {
		// The fallback 0 is fully transparent when the theme sets no primary text colour.
		return getColor(themed, android.R.attr.textColorPrimary, 0);
	}

	static int getSecondaryTextColor(Context themed, int fallback) {
		return getColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context themed, int attr, int fallback) {
		// The attribute array has one element, so the colour is at index 0.
		TypedArray array = themed.obtainStyledAttributes(new int[]{attr});
		try {
			return array.getColor(0, fallback);
		} finally {
			// Recycling in finally returns the TypedArray even when getColor throws.
			array.recycle();
		}
	}
}
