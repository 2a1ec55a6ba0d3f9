/*
 * Shows the info dialog for a track with no tags. It clears the pending task and item, takes the
 * title and description from the item, and blanks the other fields.
 */
package com.dev.app.aghani.chadia;

final class Audio491037_ShowUntaggedInfo implements Runnable {

    final Audio491037 outer;
    final AudioItem track;

    Audio491037_ShowUntaggedInfo(Audio491037 outer, AudioItem audioitem) {
        this.outer = outer;
        track = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = track.title;
        // Blanking keeps an earlier track's values out of dialog 2.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
