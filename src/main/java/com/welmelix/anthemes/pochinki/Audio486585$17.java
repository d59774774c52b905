package com.welmelix.anthemes.pochinki;

/**
 * Shows dialog 2 for an item with no track info. Only the title and description come from the
 * item.
 */
final class Audio486585$17 implements Runnable {
	final Audio486585 activity;
	final AudioItem item;

	Audio486585$17(Audio486585 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio486585.showPendingError(activity);
		// Here the prepare call comes before the fields are assigned, unlike the callback that has
		// track info.
		Audio486585.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio486585.updateTrackInfoStatus(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
