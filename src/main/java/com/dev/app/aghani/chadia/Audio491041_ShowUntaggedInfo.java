/*
 * Runs on behalf of Audio491041 for an item without tag data. It takes the title and description
 * from the item, blanks the other track-info fields, clears the pending task and item, and
 * replaces dialog 3 with dialog 2.
 */
package com.dev.app.aghani.chadia;

final class Audio491041_ShowUntaggedInfo implements Runnable {
	final Audio491041 outer;
	final AudioItem item;

	Audio491041_ShowUntaggedInfo(Audio491041 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.currentTask = null;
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
