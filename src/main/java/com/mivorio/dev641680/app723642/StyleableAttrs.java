package com.mivorio.dev641680.app723642;

/**
 * Styleables that the ScrimInsets layouts read; the first entry is the scrim drawable.
 */
final class StyleableAttrs {
	static final class SlidingPanelStyleable {
		/**
		 * This refers to R.styleable's own array, not a copy, so it must not be changed.
		 */
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
