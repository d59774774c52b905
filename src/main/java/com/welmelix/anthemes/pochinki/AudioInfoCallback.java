/*
 * Handles a track-info result for one AudioItem on the Audio486586 screen. It removes the dialog
 * with id 3, stops the progress refresh, and takes the title and description from the item and the
 * artist, album and year from the metadata. It then refreshes the adapter and menu and shows the
 * dialog with id 2.
 */
package com.welmelix.anthemes.pochinki;

final class AudioInfoCallback implements TrackInfoCallback {
    final AudioItem audioItem;
    final Audio486586 outer;

    AudioInfoCallback(Audio486586 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override // com.welmelix.anthemes.pochinki.TrackInfoCallback
    public final void onTrackInfo(StreamMetadata info) {
        this.outer.removeDialog(3);
        this.outer.stopRefreshProgress();
        this.outer.trackTitle = this.audioItem.title;
        // Null info blanks artist, album and year so the previous track's values are not shown.
        if (info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackYear = info.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.audioItem.description;
        this.outer.refreshAdapter();
        this.outer.showingTrackInfo = true;
        this.outer.invalidateOptionsMenu();
        this.outer.showDialog(2);
    }
}
