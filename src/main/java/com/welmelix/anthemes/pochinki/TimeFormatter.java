/*
 * Turns milliseconds into minutes and zero-padded seconds, dropping partial seconds.
 */
package com.welmelix.anthemes.pochinki;

/** Milliseconds as "m:ss". */
public class TimeFormatter
{
	public static String format(int ms)
	{
		// Negative input shows as 0:00; 125999 gives 125 seconds, shown as 2:05.
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
