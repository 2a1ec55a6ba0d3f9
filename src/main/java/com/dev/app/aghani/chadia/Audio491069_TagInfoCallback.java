/*
 * Handles the result of a track tag lookup. It removes dialog 3, clears the pending lookup, and
 * copies the item's title and description plus the found artist, album and year into the outer
 * object's track fields, then opens dialog 2. A null result leaves those three tag fields blank,
 * and the Shoutcast field is always cleared.
 */
package com.dev.app.aghani.chadia;

final class Audio491069_TagInfoCallback implements TrackInfoTask.Callback {

	final Audio491069 outer;
	final AudioItem item;

    Audio491069_TagInfoCallback(Audio491069 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
	public final void onTrackInfoReady(AudioItem trackinfo) {
    	outer.removeDialog(3);
    	outer.trackInfoTask = null;
    	outer.trackInfoTitle = item.title;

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
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.gettingTrackInfoItem = null;
        outer.showDialog(2);

    }
}
