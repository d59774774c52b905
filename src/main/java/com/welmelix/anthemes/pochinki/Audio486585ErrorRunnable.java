/*
 * Reports a failed track info lookup on an Audio486585 activity, closing dialog 3 before the toast
 * is shown.
 */
package com.welmelix.anthemes.pochinki;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio486585ErrorRunnable implements Runnable {
	final Audio486585 activity;

	Audio486585ErrorRunnable(Audio486585 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
