/*
 * Receives the TrackInfoTask result and copies the fetched artist, album and year, plus the item's
 * own title and description, into the Audio491065 track-info fields. It then replaces dialog 3
 * with dialog 2.
 */
package com.dev.app.aghani.chadia;

final class Audio491065_TagInfoCallback
    implements TrackInfoTask.Callback
{
    final Audio491065 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfoReady(AudioItem trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. Every field is assigned before
        // trackInfoScrollY is reset.
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, as for an untagged item in
        // Audio491065_ShowUntaggedInfo.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }

    Audio491065_TagInfoCallback(Audio491065 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
