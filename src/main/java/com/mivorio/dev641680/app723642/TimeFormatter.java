package com.mivorio.dev641680.app723642;

/**
 * Formats a position in milliseconds as the player shows it: "m:ss", or "h:mm:ss" from an hour on.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int millis) {
		// Negative positions show as 0:00, and partial seconds are dropped. For example, 3725000
		// ms gives 1:02:05.
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format("%d:%02d", minutes, seconds % 60);
	}
}
