package com.welmelix.anthemes.pochinki;

import android.widget.Toast;

final class Audio486582ErrorRunnable implements Runnable {
	final Audio486582 activity;

	Audio486582ErrorRunnable(Audio486582 activity) {
		this.activity = activity;
	}
	/**
	 * Failure path: closes dialog 3 and shows a toast instead of the info dialog.
	 */
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
