/*
 * Opens dialog 2 showing only the item's title and description, with the other track-info fields
 * blank. Before that it closes dialog 3 and clears the owner's pending task and item.
 */
package com.dev.app.aghani.chadia;

final class TrackInfoRunnable
  implements Runnable
{
  private final Audio491043 owner;
  private final AudioItem item;
  
  TrackInfoRunnable(Audio491043 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
