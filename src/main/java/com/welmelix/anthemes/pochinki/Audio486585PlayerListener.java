package com.welmelix.anthemes.pochinki;

/**
 * Player listener for one activity and item. Metadata is passed on for display, and the text of
 * some errors is kept on the activity.
 */
final class Audio486585PlayerListener implements ShoutcastMetadataTask.PlayerListener {
	final Audio486585 activity;
	final AudioItem item;

	Audio486585PlayerListener(Audio486585 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final StreamMetadata streamMetadata) {
		activity.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(final String error, final int code) {
		// only the error text of these two codes is kept
		if (code != -3 && code != -1) {
			return;
		}
		// Each matching error replaces the earlier text.
		activity.lastBadHtml = error;
	}
}
