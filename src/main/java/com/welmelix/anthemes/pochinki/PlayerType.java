/*
 * Holds the single player type, STREAM.
 */
package com.welmelix.anthemes.pochinki;

/** How the screens play their tracks. */
public enum PlayerType
{
	STREAM
}
