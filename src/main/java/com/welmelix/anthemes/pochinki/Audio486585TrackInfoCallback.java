/*
 * Handles the result of a track info lookup for one item on an Audio486585 screen. The same steps
 * run whether the result is metadata or null, and only artist, album and year depend on it.
 */
package com.welmelix.anthemes.pochinki;

/**
 * Callback that fills the activity's track info fields for one item and then shows dialog 2, after
 * closing dialog 3 and any pending error.
 */
final class Audio486585TrackInfoCallback implements TrackInfoCallback {
	final Audio486585 activity;
	final AudioItem item;

	Audio486585TrackInfoCallback(Audio486585 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final StreamMetadata trackInfo) {
		activity.removeDialog(3);
		activity.stopRefreshProgress();
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, not null. Title and
		// description always come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for this item.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The list is rebuilt only after every field is set, so it shows this item's values rather
		// than a mix with the previous track.
		activity.updateListView();
		activity.showingTrackInfo = true;
		activity.invalidateOptionsMenu();
		activity.showDialog(2);
	}
}
