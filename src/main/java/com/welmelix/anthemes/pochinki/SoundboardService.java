/*
 * Reuses all of AudioService's playback and changes only the prefix its action names are built
 * from.
 */
package com.welmelix.anthemes.pochinki;

/**
 * The same player as AudioService under its own action names (…soundboard.action.*), which the
 * screens bind and drive through the action getters.
 */
public class SoundboardService extends AudioService
{
	@Override
	protected String getActionPrefix()
	{
		return "com.welmelix.anthemes.pochinki.soundboard.action.";
	}
}
