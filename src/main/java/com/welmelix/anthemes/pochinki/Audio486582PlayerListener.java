/*
 * Forwards stream metadata for one item to the activity's showTrackInfo, and records the URL of
 * streams whose lookup failed with either of two error codes.
 */
package com.welmelix.anthemes.pochinki;

final class Audio486582PlayerListener
implements ShoutcastMetadataTask.PlayerListener {
	final Audio486582 activity;
	final AudioItem item;

	Audio486582PlayerListener(Audio486582 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Only ERROR_NOT_STATS and ERROR_NOT_HTML keep the URL on the activity; other codes are ignored.
	 */
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
			case ShoutcastMetadataTask.ERROR_NOT_STATS:
			case ShoutcastMetadataTask.ERROR_NOT_HTML:
				// A later matching error overwrites the URL kept from an earlier one.
				this.activity.lastBadHtml = url;
				break;
		}
	}

	public final void onMetadata(StreamMetadata trackInfo) {
		this.activity.showTrackInfo(this.item, trackInfo);
	}
}
