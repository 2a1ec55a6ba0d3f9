/*
 * Fills the owning Audio491049's track-info fields from a TrackInfoTask result, keeping title and
 * description from the original item, then clears the pending task and item and replaces dialog 3
 * with dialog 2.
 */
package com.dev.app.aghani.chadia;

final class TrackInfoCallback implements TrackInfoTask.Callback {
	final Audio491049 outer;
	final AudioItem item;

	TrackInfoCallback(Audio491049 audiofragment, AudioItem originalAudioItem) {
		outer = audiofragment;
		item = originalAudioItem;
	}

	@Override
	public final void onTrackInfoReady(AudioItem trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
