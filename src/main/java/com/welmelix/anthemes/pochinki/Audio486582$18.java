package com.welmelix.anthemes.pochinki;

import android.widget.Toast;

final class Audio486582$18 implements Runnable {
	final Audio486582 $outer;

	Audio486582$18(Audio486582 activity) {
		this.$outer = activity;
	}
	/**
	 * Failure path: closes dialog 3 and shows a toast instead of the info dialog.
	 */
	public final void run() {
		this.$outer.removeDialog(3);
		Toast.makeText(this.$outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
