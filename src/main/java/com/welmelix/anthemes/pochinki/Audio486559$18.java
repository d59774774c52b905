package com.welmelix.anthemes.pochinki;

final class Audio486559$18 implements Runnable
{
	final Audio486559 audio;
	final AudioItem item;

	Audio486559$18(final Audio486559 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio486559.access$5300(this.audio);
		Audio486559.access$5500(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio486559.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
