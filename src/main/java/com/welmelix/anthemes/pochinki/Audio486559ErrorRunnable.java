/*
 * Runnable that dismisses dialog 3 on the given Audio486559 and shows a long toast saying track
 * info could not be fetched.
 */
package com.welmelix.anthemes.pochinki;

import android.widget.Toast;

final class Audio486559ErrorRunnable implements Runnable
{
	final Audio486559 audio;

	Audio486559ErrorRunnable(final Audio486559 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
