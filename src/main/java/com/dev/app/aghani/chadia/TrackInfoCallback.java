package com.dev.app.aghani.chadia;

/**
 * A null trackInfo still opens dialog 2, with artist, album and year set to empty strings rather
 * than null. The title and description always come from the item.
 */
final class TrackInfoCallback implements TrackInfoTask.Callback {
	final Audio491049 this$0;
	final AudioItem item;

	TrackInfoCallback(Audio491049 audiofragment, AudioItem originalAudioItem) {
		this$0 = audiofragment;
		item = originalAudioItem;
	}

	@Override
	public final void onTrackInfoReady(AudioItem trackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
