/*
 * Resets the owning Audio491049's track-info fields to this item's own title and description with
 * blank metadata, drops the pending task and item, then replaces dialog 3 with dialog 2.
 */
package com.dev.app.aghani.chadia;

final class ClearTrackRunnable implements Runnable {
	final Audio491049 outer;
	final AudioItem item;

	ClearTrackRunnable(Audio491049 audiofragment, AudioItem originalAudioItem) {
		outer = audiofragment;
		item = originalAudioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
