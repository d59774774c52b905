/*
 * Names the load, expand and save phases of a playlist manager and the outcome each can end in.
 */
package com.welmelix.anthemes.pochinki;

/**
 * What a playlist manager is doing or last did. Its name() is kept under STATUS in each manager's
 * preferences and read back with valueOf.
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
