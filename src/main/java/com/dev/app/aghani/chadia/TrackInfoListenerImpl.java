/*
 * Handles a finished track-info lookup for Audio491037: it removes dialog 3, clears infoTask and
 * pendingItem, fills the trackInfo fields and shows dialog 2. Artist, album and year come from the
 * tags, or are empty when there are none, while title and description always come from the track
 * passed in.
 */
package com.dev.app.aghani.chadia;

final class TrackInfoListenerImpl implements TrackInfoTask.Callback {

    final Audio491037 outer;
    final AudioItem track;

    TrackInfoListenerImpl(Audio491037 outer, AudioItem audioitem) {
        this.outer = outer;
        track = audioitem;
    }

    @Override
    public final void onTrackInfoReady(AudioItem trackinfo) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoTitle = track.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
