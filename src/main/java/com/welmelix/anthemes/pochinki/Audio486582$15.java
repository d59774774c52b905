package com.welmelix.anthemes.pochinki;

final class Audio486582$15
implements ShoutcastMetadataTask.PlayerListener {
	final Audio486582 $outer;
	final AudioItem val$item;

	Audio486582$15(Audio486582 activity, AudioItem item) {
		this.$outer = activity;this.val$item = item;
	}
	
	/**
	 * Only codes -3 and -1 keep the HTML on the activity; every other code is ignored.
	 */
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				this.$outer.lastBadHtml = html;
				break;
		}
	}

	public final void onMetadata(StreamMetadata trackInfo) {
		this.$outer.showTrackInfo(this.val$item, trackInfo);
	}
}
