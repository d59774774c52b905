/*
 * Receives looked-up stream metadata for an item, copies it into the owner's track-info fields,
 * then closes dialog 3 and opens dialog 2. With null metadata the dialog still opens, showing the
 * item's title and description.
 */
package com.welmelix.anthemes.pochinki;

final class Audio486587TrackInfoCallback
  implements TrackInfoCallback
{
  final AudioItem item;

  final Audio486587 owner;

  Audio486587TrackInfoCallback(Audio486587 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(StreamMetadata metadata)
  {
    this.owner.removeDialog(3);
    this.owner.stopProgressAction();
    this.owner.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;

    }  else
    {
      // Empty strings replace any values left over from a previous track.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
	this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshAdapter();
    this.owner.showingTrackInfo = true;
    this.owner.invalidateOptionsMenu();
    this.owner.showDialog(2);
  }
}
