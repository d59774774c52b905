/*
 * Receives fetched stream metadata for one item and shows it in the activity's track info dialog.
 * Title and description always come from the item, artist, album and year come from the metadata
 * when it is non-null, and the Shoutcast field is always cleared.
 */
package com.welmelix.anthemes.pochinki;

final class Audio486582TrackInfoCallback implements TrackInfoCallback {
	final Audio486582 activity;
	final AudioItem item;

	Audio486582TrackInfoCallback(Audio486582 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	public final void onTrackInfo(StreamMetadata info) {
		// PROGRESS_DIALOG is removed before TRACK_INFO_DIALOG is shown, so the two are never open together.
		this.activity.removeDialog(Audio486582.PROGRESS_DIALOG);
		this.activity.stopRefreshIndicator();
		this.activity.trackInfoTitle = this.item.title;
		// Null info gives blank fields rather than values left over from an earlier track.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The text is rebuilt after every field is set, so it shows this item's values.
		this.activity.updateList();
		this.activity.showingTrackInfo = true;
		// Here the menu is invalidated only after every field and showingTrackInfo have been set.
		this.activity.invalidateOptionsMenu();
		// showingTrackInfo is set before the dialog opens, so the flag is already true while it is
		// shown.
		this.activity.showDialog(Audio486582.TRACK_INFO_DIALOG);
	}
}
