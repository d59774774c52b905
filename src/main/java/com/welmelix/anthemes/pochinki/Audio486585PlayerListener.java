/*
 * Connects a Shoutcast metadata task to an Audio486585 screen. Each metadata result goes straight
 * to showTrackInfo for the bound item, while errors only update the activity's lastBadHtml.
 */
package com.welmelix.anthemes.pochinki;

/**
 * Player listener for one activity and item. Metadata is passed on for display, and the URL of
 * some failed streams is kept on the activity.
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
	public final void onError(final String url, final int code) {
		// only the URL of these two codes is kept
		if (code != ShoutcastMetadataTask.ERROR_NOT_STATS && code != ShoutcastMetadataTask.ERROR_NOT_HTML) {
			// Any other code leaves lastBadHtml unchanged, so an earlier bad URL stays recorded.
			return;
		}
		// Each matching error replaces the earlier URL.
		activity.lastBadHtml = url;
	}
}
