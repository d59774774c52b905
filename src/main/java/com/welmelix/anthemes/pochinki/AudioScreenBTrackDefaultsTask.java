/*
 * Shows the Audio486576 track dialog with fallback values: after removing PROGRESS_DIALOG it keeps
 * the item's title and description, blanks artist, year, album and comment, applies them and shows
 * TRACK_INFO_DIALOG.
 */
package com.welmelix.anthemes.pochinki;

final class AudioScreenBTrackDefaultsTask implements Runnable {

    final Audio486576 audioScreen;
    final AudioItem item;

    AudioScreenBTrackDefaultsTask(Audio486576 audioScreen, AudioItem audioItem) {
        this.audioScreen = audioScreen;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audioScreen.removeDialog(Audio486576.PROGRESS_DIALOG);
        Audio486576.onTrackInfoDialogClosed(this.audioScreen);
        // The dialog is prepared before the fields are set; AudioScreenBTrackInfoCallback prepares
        // it only after applyTrackFields.
        Audio486576.prepareTrackDialog(this.audioScreen);
        this.audioScreen.trackName = this.item.title;
        this.audioScreen.trackArtist = "";
        this.audioScreen.trackYear = "";
        this.audioScreen.trackAlbum = "";
        this.audioScreen.trackComment = "";
        this.audioScreen.trackDescription = this.item.description;
        Audio486576.applyTrackFields(this.audioScreen);
        this.audioScreen.trackDialogPending = true;
        this.audioScreen.showDialog(Audio486576.TRACK_INFO_DIALOG);
    }
}
