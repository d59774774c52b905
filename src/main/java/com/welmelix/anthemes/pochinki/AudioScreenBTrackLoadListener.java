/*
 * Forwards stream metadata for one AudioItem to Audio486576.showTrackInfo and records a failing
 * stream URL in lastBadHtml for two error codes.
 */
package com.welmelix.anthemes.pochinki;

final class AudioScreenBTrackLoadListener implements ShoutcastMetadataTask.PlayerListener {

    final Audio486576 audioScreen;
    final AudioItem item;

    AudioScreenBTrackLoadListener(Audio486576 audioScreen, AudioItem audioItem) {
        this.audioScreen = audioScreen;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata audioTrackInfo) {
        // The item captured at construction goes with every result, so one listener serves a
        // single item.
        Audio486576.showTrackInfo(this.audioScreen, this.item, audioTrackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes store the stream URL in lastBadHtml; any other code is dropped.
        if (code == ShoutcastMetadataTask.ERROR_NOT_STATS || code == ShoutcastMetadataTask.ERROR_NOT_HTML) {
            this.audioScreen.lastBadHtml = url;
        }
    }
}
