/*
 * A runnable that shows the track-info dialog for an item that has no tag data. It clears the
 * pending task and item, copies the title and description from the item, blanks artist, album,
 * year and shoutcast, and opens dialog 2 scrolled to the top.
 */
package com.dev.app.aghani.chadia;

final class Audio491035_ShowUntaggedInfo implements Runnable {

    final Audio491035 outer;
    final AudioItem item;

    Audio491035_ShowUntaggedInfo(final Audio491035 outer,
                                                     final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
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
}
