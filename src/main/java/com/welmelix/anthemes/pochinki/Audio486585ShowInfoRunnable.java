/*
 * Shows the track info dialog on an Audio486585 screen when no metadata is available, blanking
 * every field that metadata would fill and rebuilding the list before dialog 2 opens.
 */
package com.welmelix.anthemes.pochinki;

/**
 * Shows dialog 2 for an item with no track info. Only the title and description come from the
 * item.
 */
final class Audio486585ShowInfoRunnable implements Runnable {
	final Audio486585 activity;
	final AudioItem item;

	Audio486585ShowInfoRunnable(Audio486585 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopRefreshProgress();
		// Here the prepare call comes before the fields are assigned, unlike the callback that has
		// track info.
		activity.invalidateOptionsMenu();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateListView();
		// The flag is raised before showDialog, so it is already true once dialog 2 is open.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
