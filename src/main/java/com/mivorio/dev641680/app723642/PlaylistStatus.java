package com.mivorio.dev641680.app723642;

/**
 * What a station's PlaylistManager last did, kept in its shared preferences by name.
 */
public enum PlaylistStatus {
	/**
	 * Status strings are turned back into constants with valueOf, which throws for an unknown
	 * name, so renaming a constant breaks any status already sent or stored under the old name.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
