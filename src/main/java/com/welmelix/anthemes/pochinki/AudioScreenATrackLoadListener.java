/*
 * Passes metadata results for one AudioItem to Audio486569.onTrackInfoLoaded and keeps the stream
 * name in lastBadHtml on error.
 */
package com.welmelix.anthemes.pochinki;

final class AudioScreenATrackLoadListener implements ShoutcastMetadataTask.PlayerListener {

    final Audio486569 audioScreen;
    final AudioItem item;

    AudioScreenATrackLoadListener(Audio486569 audioScreen, AudioItem item) {
        this.audioScreen = audioScreen;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata audioTrackInfo) {
        Audio486569.onTrackInfoLoaded(this.audioScreen, this.item, audioTrackInfo);
    }

    @Override
    public final void onError(String badStreamName, int errorCode) {
        // Only ERROR_NOT_STATS and ERROR_NOT_HTML record the name; every other error code leaves
        // lastBadHtml unchanged.
        if (errorCode == ShoutcastMetadataTask.ERROR_NOT_STATS || errorCode == ShoutcastMetadataTask.ERROR_NOT_HTML) {
            this.audioScreen.lastBadHtml = badStreamName;
        }
    }
}
