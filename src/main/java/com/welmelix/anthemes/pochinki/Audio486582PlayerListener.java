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
	 * Only codes -3 and -1 keep the HTML on the activity; every other code is ignored.
	 */
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				this.activity.lastBadHtml = html;
				break;
		}
	}

	public final void onMetadata(StreamMetadata trackInfo) {
		this.activity.showTrackInfo(this.item, trackInfo);
	}
}
