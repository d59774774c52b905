/*
 * Shows the track info dialog for an item that has no fetched metadata. It closes the progress
 * dialog, stops the refresh indicator, blanks the artist, album, year and Shoutcast fields,
 * rebuilds the list and opens TRACK_INFO_DIALOG.
 */
package com.welmelix.anthemes.pochinki;

final class Audio486582ShowInfoRunnable implements Runnable {
	final Audio486582 activity;
	final AudioItem item;

	Audio486582ShowInfoRunnable(Audio486582 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	/**
	 * Same result as a lookup with no metadata: only the item's title and description are filled
	 * in.
	 */
	public final void run() {
		this.activity.removeDialog(Audio486582.PROGRESS_DIALOG);
		this.activity.stopRefreshIndicator();
		// The status is shown before the fields are filled, unlike the callback path.
		this.activity.invalidateOptionsMenu();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateList();
		// Set before showDialog, so the flag is already true once the dialog is open.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio486582.TRACK_INFO_DIALOG);
	}
}
