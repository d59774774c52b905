/*
 * Runnable that fills the owner's track-info fields from the item alone, refreshes the adapter,
 * then sets showingTrackInfo and opens dialog 2.
 */
package com.welmelix.anthemes.pochinki;

final class Audio486587ShowInfoRunnable
  implements Runnable
{

  final AudioItem item;

  final Audio486587 owner;

  Audio486587ShowInfoRunnable(Audio486587 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.stopProgressAction();
    this.owner.invalidateOptionsMenu();
    this.owner.trackInfoTitle = this.item.title;
	// The owner's fields persist between lookups, so these are blanked to keep values from an
	// earlier track from showing.
	this.owner.trackInfoArtist = "";
	this.owner.trackInfoAlbum = "";
	this.owner.trackInfoYear = "";
	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshAdapter();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
