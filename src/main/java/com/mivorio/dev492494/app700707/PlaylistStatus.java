package com.mivorio.dev492494.app700707;

/**
 * What a playlist manager last did with its playlist; stored by name in its preferences and sent
 * as the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Constants are stored by name, so renaming one makes saved values unreadable.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
