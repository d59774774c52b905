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
	public final void onMetadata(final StreamMetadata sm) {
		// Metadata handling is delegated to the enclosing activity, together with the item this
		// task was started for.
		this.audio.showTrackInfo(this.item, sm);
	}

	@Override
	public final void onError(final String html, final int responseCode) {
		// Only codes -3 and -1 store the HTML in lastHtml. Every other code leaves it unchanged.
		switch (responseCode) {
			case -3:
			case -1: {
				this.audio.lastHtml = html;
			}
			default:
		}
	}
}
