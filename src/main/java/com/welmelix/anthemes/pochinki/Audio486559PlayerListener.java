/*
 * Adapts ShoutcastMetadataTask results for one AudioItem: metadata goes to
 * Audio486559.showTrackInfo together with that item, and error callbacks do nothing beyond the
 * lastHtml update.
 */
package com.welmelix.anthemes.pochinki;

final class Audio486559PlayerListener implements ShoutcastMetadataTask.PlayerListener
{
	final Audio486559 audio;
	final AudioItem item;

	Audio486559PlayerListener(final Audio486559 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(final String url, final int responseCode) {
		// Only ERROR_NOT_STATS and ERROR_NOT_HTML store the url in lastHtml; other codes leave it.
		switch (responseCode) {
			case ShoutcastMetadataTask.ERROR_NOT_STATS:
			case ShoutcastMetadataTask.ERROR_NOT_HTML: {
				this.audio.lastHtml = url;
			}
			default:
		}
	}
}
