/*
 * Handles a finished TrackInfoTask: closes dialog 3, clears the owner's task and pending item,
 * fills the track-info fields, and opens dialog 2 to show them.
 */
package com.dev.app.aghani.chadia;

final class TrackInfoLoadCallback
  implements TrackInfoTask.Callback
{
  private final Audio491043 owner;
  private final AudioItem item;
  
  TrackInfoLoadCallback(Audio491043 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoReady(AudioItem info)
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoTitle = item.title;
    // A null result blanks artist, album and year rather than failing. Title and description
    // always come from the item given at construction, not from the result.
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.trackInfoItem = null;
    owner.showDialog(2);
  }
}
