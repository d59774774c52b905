package com.welmelix.anthemes.pochinki;

final class Audio486582$16 implements TrackInfoCallback {
	final Audio486582 $outer;
	final AudioItem val$item;

	Audio486582$16(Audio486582 activity, AudioItem item) {
		this.$outer = activity;this.val$item = item;
	}
	public final void onTrackInfo(StreamMetadata info) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
		this.$outer.removeDialog(3);
		this.$outer.stopRefreshIndicator();
		this.$outer.trackInfoTitle = this.val$item.title;
		// Null info gives blank fields rather than values left over from an earlier track.
		if (info != null) {
			this.$outer.trackInfoArtist = info.artist;
			this.$outer.trackInfoAlbum = info.album;
			this.$outer.trackInfoYear = info.year;
		} else {
			this.$outer.trackInfoArtist = "";
			this.$outer.trackInfoAlbum = "";
			this.$outer.trackInfoYear = "";
		}
		this.$outer.trackInfoShoutcast = "";
		this.$outer.trackInfoDescription = this.val$item.description;
		// The text is rebuilt after every field is set, so it shows this item's values.
		this.$outer.updateList();
		this.$outer.showingTrackInfo = true;
		this.$outer.invalidateOptionsMenu();
		// showingTrackInfo is set before the dialog opens, so the flag is already true while it is
		// shown.
		this.$outer.showDialog(2);
	}
}
