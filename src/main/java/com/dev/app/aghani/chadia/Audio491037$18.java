package com.dev.app.aghani.chadia;

final class TrackInfoFallback implements Runnable {

    final Audio491037 outer;
    final AudioItem track;

    TrackInfoFallback(Audio491037 outer, AudioItem audioitem) {
        this.outer = outer;
        track = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissTrackProgress();
        // Runs before the fields are filled and before showingTrackInfo is set.
        outer.refreshTrackInfoView();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.bindTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
