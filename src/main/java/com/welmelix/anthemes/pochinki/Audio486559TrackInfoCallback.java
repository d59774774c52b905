/*
 * Receives track info for one item and fills the shared trackInfo fields on Audio486559 before
 * showing dialog 2. Title and description come from the item, and artist, album and year come from
 * the metadata.
 */
package com.welmelix.anthemes.pochinki;

final class Audio486559TrackInfoCallback implements TrackInfoCallback
{
	final Audio486559 audio;
	final AudioItem item;

	Audio486559TrackInfoCallback(final Audio486559 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final StreamMetadata metadata) {
		this.audio.removeDialog(3);
		this.audio.hideRefreshProgress();
		this.audio.trackInfoTitle = this.item.title;
		// A null metadata blanks artist, album and year, because these fields live on the activity
		// and would otherwise keep the previous item's values.
		if (metadata != null) {
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoYear = metadata.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshPlaylistAdapter();
		this.audio.showingTrackInfo = true;
		this.audio.invalidateOptionsMenu();
		this.audio.showDialog(2);
	}
}
