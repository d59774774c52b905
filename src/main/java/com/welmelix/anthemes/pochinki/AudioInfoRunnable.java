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
        Audio486586.access$4600(this.outer);
        Audio486586.access$4800(this.outer);
        this.outer.trackTitle = this.audioItem.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.audioItem.description;
        Audio486586.access$4400(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
