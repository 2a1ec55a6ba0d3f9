/*
 * A tag lookup callback for one item that removes dialog 3, clears the pending task and item, and
 * fills the track-info fields on outer before opening dialog 2. The title and description always
 * come from the item; artist, album and year come from the tags, or are blank when tagInfo is
 * null.
 */
package com.dev.app.aghani.chadia;

final class Audio491035_TagInfoCallback implements TrackInfoTask.Callback {

    final Audio491035 outer;
    final AudioItem item;

    Audio491035_TagInfoCallback(final Audio491035 outer,
                                                     final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(final AudioItem tagInfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        if (tagInfo != null) {
            outer.trackInfoArtist = tagInfo.artist;
            outer.trackInfoAlbum = tagInfo.album;
            outer.trackInfoYear = tagInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast text and the scroll position are reset on every call, so nothing from an
        // earlier stream is carried over.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
