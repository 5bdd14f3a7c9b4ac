package com.mivorio.dev641680.app723642;

/**
 * How the player gets its audio: the stations stream it.
 */
public enum PlayerMode {
	/**
	 * The only mode, so every station streams.
	 */
	STREAM
}
