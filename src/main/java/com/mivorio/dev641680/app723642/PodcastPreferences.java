/*
 * Reads player_mode from the default shared preferences as a PlayerMode, STREAM when unset; an
 * unknown stored name makes valueOf throw.
 */
package com.mivorio.dev641680.app723642;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings that the screens read.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerMode getPlayerMode(Context context) {
		return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_mode", PlayerMode.STREAM.name()));
	}
}
