/*
 * A Runnable that fills the activity's info fields from the item alone, keeping its title and
 * description and blanking artist, album, year and shoutcast, then shows dialog 2.
 */
package com.dev.app.aghani.chadia;

final class TrackInfoFallbackTask implements Runnable {
    final Audio491040 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Audio491040 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopTimeBlink();
        // Playback state is saved here before the info fields change, whereas
        // TrackInfoLoadedCallback saves it after.
        activity.savePlaybackState();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.refreshPlaylistAdapter();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
