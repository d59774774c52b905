/*
 * Always answers STREAM; the context is not read.
 */
package com.welmelix.anthemes.pochinki;

import android.content.Context;

/** Playback preferences; tracks are streamed, the one player type there is. */
public class PodcastPreferences
{
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
