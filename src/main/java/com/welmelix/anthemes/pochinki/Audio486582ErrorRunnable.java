/*
 * Reports a failed track info lookup on the given activity by removing its progress dialog and
 * then showing a long toast.
 */
package com.welmelix.anthemes.pochinki;

import android.widget.Toast;

final class Audio486582ErrorRunnable implements Runnable {
	final Audio486582 activity;

	Audio486582ErrorRunnable(Audio486582 activity) {
		this.activity = activity;
	}
	/**
	 * Failure path: closes the progress dialog and shows a toast instead of the info dialog.
	 */
	public final void run() {
		this.activity.removeDialog(Audio486582.PROGRESS_DIALOG);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
