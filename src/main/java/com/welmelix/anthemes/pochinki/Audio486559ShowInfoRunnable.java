/*
 * Runnable that shows dialog 2 for an item without stream metadata. It closes dialog 3 and the
 * refresh progress, takes title and description from the item, and blanks the artist, album, year
 * and Shoutcast fields. It then refreshes the playlist and sets showingTrackInfo before the dialog
 * opens.
 */
package com.welmelix.anthemes.pochinki;

final class Audio486559ShowInfoRunnable implements Runnable
{
	final Audio486559 audio;
	final AudioItem item;

	Audio486559ShowInfoRunnable(final Audio486559 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.hideRefreshProgress();
		this.audio.invalidateOptionsMenu();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshPlaylistAdapter();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
