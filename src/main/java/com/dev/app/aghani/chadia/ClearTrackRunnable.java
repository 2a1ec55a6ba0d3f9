package com.dev.app.aghani.chadia;

/**
 * Opens the same dialog as TrackInfoCallback, but with every looked-up field empty and only the
 * item's title and description.
 */
final class ClearTrackRunnable implements Runnable {
	final Audio491049 this$0;
	final AudioItem item;

	ClearTrackRunnable(Audio491049 audiofragment, AudioItem originalAudioItem) {
		this$0 = audiofragment;
		item = originalAudioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
