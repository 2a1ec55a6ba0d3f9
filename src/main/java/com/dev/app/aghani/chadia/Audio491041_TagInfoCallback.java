/*
 * Receives a TrackInfoTask result for one item and shows it. The title and description come from
 * the item, while artist, album and year come from the result, or become empty strings when it is
 * null. It then clears the pending task and item and replaces dialog 3 with dialog 2.
 */
package com.dev.app.aghani.chadia;

final class Audio491041_TagInfoCallback implements TrackInfoTask.Callback {
	final Audio491041 outer;
	final AudioItem item;

	Audio491041_TagInfoCallback(Audio491041 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoReady(AudioItem trackInfo) {

		outer.removeDialog(3);
		outer.currentTask = null;
		outer.trackInfoTitle = item.title;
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
