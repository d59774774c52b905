/*
 * Receives fetched track metadata for one AudioItem and shows it in the Audio486569 track dialog:
 * dialog 3 is removed, the title and description come from the item and the artist, year and album
 * from the result, and dialog 2 is shown.
 */
package com.welmelix.anthemes.pochinki;

final class AudioScreenATrackInfoCallback implements TrackInfoCallback {

    final Audio486569 audioScreen;
    final AudioItem item;

    AudioScreenATrackInfoCallback(Audio486569 audioScreen, AudioItem item) {
        this.audioScreen = audioScreen;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamMetadata trackInfo) {
        this.audioScreen.removeDialog(3);
        Audio486569.onTrackInfoDialogClosed(this.audioScreen);
        this.audioScreen.trackName = this.item.title;
        // A null result leaves artist, year and album empty rather than null; the comment is
        // cleared either way.
        if (trackInfo != null) {
            this.audioScreen.trackArtist = trackInfo.artist;
            this.audioScreen.trackYear = trackInfo.year;
            this.audioScreen.trackAlbum = trackInfo.album;
        } else {
            this.audioScreen.trackArtist = "";
            this.audioScreen.trackYear = "";
            this.audioScreen.trackAlbum = "";
        }
        this.audioScreen.trackComment = "";
        this.audioScreen.trackDescription = this.item.description;
        this.audioScreen.applyTrackFields();
        this.audioScreen.trackDialogPending = true;
        this.audioScreen.prepareTrackDialog();
        this.audioScreen.showDialog(2);
    }
}
