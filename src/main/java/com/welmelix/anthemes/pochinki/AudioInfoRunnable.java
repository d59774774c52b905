/*
 * Shows track info for an AudioItem when there is no metadata. Title and description come from the
 * item, and artist, album, year and the shoutcast field are set to empty strings before dialog 2
 * is shown.
 */
package com.welmelix.anthemes.pochinki;

final class AudioInfoRunnable implements Runnable {
    final AudioItem audioItem;
    final Audio486586 outer;

    AudioInfoRunnable(Audio486586 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopRefreshProgress();
        this.outer.invalidateOptionsMenu();
        this.outer.trackTitle = this.audioItem.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.audioItem.description;
        this.outer.refreshAdapter();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
