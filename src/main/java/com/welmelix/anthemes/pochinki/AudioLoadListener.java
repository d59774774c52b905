package com.welmelix.anthemes.pochinki;

/**
 * Forwards metadata results for audioItem to the outer Audio486586.
 */
final class AudioLoadListener implements ShoutcastMetadataTask.PlayerListener {
    final AudioItem audioItem;
    final Audio486586 outer;

    AudioLoadListener(Audio486586 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override // com.welmelix.anthemes.pochinki.ShoutcastMetadataTask.PlayerListener
    public final void onMetadata(StreamMetadata metadata) {
        this.outer.showTrackInfo(this.audioItem, metadata);
    }

    @Override // com.welmelix.anthemes.pochinki.ShoutcastMetadataTask.PlayerListener
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the HTML, in outer.lastBadHtml. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
