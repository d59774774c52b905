/*
 * Fills the Audio486569 track dialog without fetched metadata: after closing dialog 3 it keeps
 * only the item's title and description, blanks artist, year, album and comment, then shows dialog
 * 2.
 */
package com.welmelix.anthemes.pochinki;

final class AudioScreenATrackDefaultsTask implements Runnable {

    final Audio486569 audioScreen;
    final AudioItem item;

    AudioScreenATrackDefaultsTask(Audio486569 audioScreen, AudioItem item) {
        this.audioScreen = audioScreen;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audioScreen.removeDialog(3);
        Audio486569.onTrackInfoDialogClosed(this.audioScreen);
        // Here prepareTrackDialog runs before the fields are assigned, unlike in
        // AudioScreenATrackInfoCallback, which calls it after applyTrackFields.
        this.audioScreen.prepareTrackDialog();
        this.audioScreen.trackName = this.item.title;
        this.audioScreen.trackArtist = "";
        this.audioScreen.trackYear = "";
        this.audioScreen.trackAlbum = "";
        this.audioScreen.trackComment = "";
        this.audioScreen.trackDescription = this.item.description;
        this.audioScreen.applyTrackFields();
        this.audioScreen.trackDialogPending = true;
        this.audioScreen.showDialog(2);
    }
}
