package com.dev.app.aghani.chadia;

/**
 * Shows the track-info dialog with only the item's title and description. The other fields are
 * cleared so nothing from a previous track remains.
 */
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
    Audio491043.access$5300(owner);
    Audio491043.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio491043.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
