package com.dev.app.aghani.chadia;

final class TrackInfoListenerImpl implements TrackInfoListener {

    final Audio491037 outer;
    final AudioItem track;

    TrackInfoListenerImpl(Audio491037 outer, AudioItem audioitem) {
        this.outer = outer;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.dismissTrackProgress();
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
        outer.bindTrackInfoViews();
        // Set after the views are bound and before the refresh, so refreshTrackInfoView sees it
        // true.
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoView();
        outer.showDialog(2);
    }
}
