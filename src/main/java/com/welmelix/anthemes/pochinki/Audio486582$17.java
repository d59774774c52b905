package com.welmelix.anthemes.pochinki;

final class Audio486582$17 implements Runnable {
	final Audio486582 $outer;
	final AudioItem val$item;

	Audio486582$17(Audio486582 activity, AudioItem item) {
		this.$outer = activity;this.val$item = item;
	}
	/**
	 * Same result as a lookup with no metadata: only the item's title and description are filled
	 * in.
	 */
	public final void run() {
		this.$outer.removeDialog(3);
		this.$outer.stopRefreshIndicator();
		// The status is shown before the fields are filled, unlike the callback path.
		this.$outer.invalidateOptionsMenu();
		this.$outer.trackInfoTitle = this.val$item.title;
		this.$outer.trackInfoArtist = "";
		this.$outer.trackInfoAlbum = "";
		this.$outer.trackInfoYear = "";
		this.$outer.trackInfoShoutcast = "";
		this.$outer.trackInfoDescription = this.val$item.description;
		this.$outer.updateList();
		this.$outer.showingTrackInfo = true;
		this.$outer.showDialog(2);
	}
}
