/*
 * Takes the metadata result for one AudioItem on the Audio486576 screen, closes PROGRESS_DIALOG,
 * fills the track fields from the item and the result, and shows TRACK_INFO_DIALOG.
 */
package com.welmelix.anthemes.pochinki;

final class AudioScreenBTrackInfoCallback implements TrackInfoCallback {

    final Audio486576 audioScreen;
    final AudioItem item;

    AudioScreenBTrackInfoCallback(Audio486576 audioScreen, AudioItem item) {
        this.audioScreen = audioScreen;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamMetadata trackInfo) {
        this.audioScreen.removeDialog(Audio486576.PROGRESS_DIALOG);
        // onTrackInfoDialogClosed is called right after the progress dialog is removed, before any
        // field changes.
        Audio486576.onTrackInfoDialogClosed(this.audioScreen);
        this.audioScreen.trackName = this.item.title;
        // A null result empties artist, year and album. Name and description always come from the
        // item, and the comment is always cleared.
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
        // Fields are applied and trackDialogPending is set before prepareTrackDialog runs, the
        // reverse of AudioScreenBTrackDefaultsTask, which prepares before assigning any field.
        Audio486576.applyTrackFields(this.audioScreen);
        this.audioScreen.trackDialogPending = true;
        Audio486576.prepareTrackDialog(this.audioScreen);
        this.audioScreen.showDialog(Audio486576.TRACK_INFO_DIALOG);
    }
}
