package com.welmelix.anthemes.pochinki;

final class AudioInfoCallback implements TrackInfoCallback {
    final AudioItem audioItem;
    final Audio486586 outer;

    AudioInfoCallback(Audio486586 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override // com.welmelix.anthemes.pochinki.TrackInfoCallback
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio486586.access$4600(this.outer);
        this.outer.trackTitle = this.audioItem.title;
        if (info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackYear = info.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        // Always cleared here, whatever info holds.
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.audioItem.description;
        Audio486586.access$4400(this.outer);
        this.outer.showingTrackInfo = true;
        Audio486586.access$4800(this.outer);
        this.outer.showDialog(2);
    }
}
