/*
 * Receives track info for one item and copies it into the activity's info fields, taking title and
 * description from the item and artist, album and year from the result, then refreshes the
 * playlist view and shows dialog 2.
 */
package com.dev.app.aghani.chadia;

final class TrackInfoLoadedCallback implements TrackInfoTask.Callback {
    final Audio491040 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio491040 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(AudioItem trackInfo) {
        activity.removeDialog(3);
        activity.stopTimeBlink();
        activity.infoTitle = item.title;

        // A null result leaves the same blank artist, album and year as TrackInfoFallbackTask.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.refreshPlaylistAdapter();
        activity.showingTrackInfo = true;
        // Saved after showingTrackInfo is set, unlike TrackInfoFallbackTask, which saves before
        // changing any field.
        activity.savePlaybackState();
        activity.showDialog(2);
    }
}
