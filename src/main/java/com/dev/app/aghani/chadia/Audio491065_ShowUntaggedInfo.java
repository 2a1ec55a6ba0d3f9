/*
 * Shows the track-info dialog for an item with no tag data. It removes dialog 3, clears the
 * pending task and item, fills only the title and description from the item, and opens dialog 2.
 */
package com.dev.app.aghani.chadia;

final class Audio491065_ShowUntaggedInfo
    implements Runnable
{
    final Audio491065 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio491065_ShowUntaggedInfo(Audio491065 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
