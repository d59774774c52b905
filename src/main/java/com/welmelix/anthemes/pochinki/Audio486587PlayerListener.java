/*
 * Forwards results from a ShoutcastMetadataTask to the owning Audio486587, showing metadata
 * against the item it was created for and recording the failing url on certain errors.
 */
package com.welmelix.anthemes.pochinki;

final class Audio486587PlayerListener implements ShoutcastMetadataTask.PlayerListener {

    final Audio486587 owner;
    final AudioItem item;

    Audio486587PlayerListener(Audio486587 owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }
    
    @Override
    public final void onMetadata(StreamMetadata trackInfo)
    {
      // Passes the item this listener was built with, so the metadata is shown against the track
      // that was queried.
      this.owner.showTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(String url, int code)
    {
      // Only ERROR_NOT_HTML and ERROR_NOT_STATS store the url; all other codes are ignored.
      if (code == ShoutcastMetadataTask.ERROR_NOT_HTML
            || code == ShoutcastMetadataTask.ERROR_NOT_STATS)
      {
         this.owner.lastBadHtml = url;
      }
    }
    
}
