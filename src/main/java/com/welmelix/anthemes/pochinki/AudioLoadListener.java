/*
 * Connects one AudioItem to a ShoutcastMetadataTask. Metadata goes to outer.showTrackInfo together
 * with that item, and the HTML from some failures is kept on the outer object.
 */
package com.welmelix.anthemes.pochinki;

final class AudioLoadListener implements ShoutcastMetadataTask.PlayerListener {
    final AudioItem audioItem;
    final Audio486586 outer;

    AudioLoadListener(Audio486586 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override // com.welmelix.anthemes.pochinki.ShoutcastMetadataTask.PlayerListener
    public final void onMetadata(StreamMetadata metadata) {
        // The item was bound at construction, so each listener serves exactly one track.
        this.outer.showTrackInfo(this.audioItem, metadata);
    }

    @Override // com.welmelix.anthemes.pochinki.ShoutcastMetadataTask.PlayerListener
    public final void onError(String html, int code) {
        // Only ERROR_NOT_STATS and ERROR_NOT_HTML keep the HTML, in outer.lastBadHtml. All other codes are ignored.
        switch (code) {
            case ShoutcastMetadataTask.ERROR_NOT_STATS:
            case ShoutcastMetadataTask.ERROR_NOT_HTML:
                this.outer.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
