/*
 * Shows track information for an item whose tags are not read. It clears any pending lookup,
 * removes dialog 3, and fills the outer object's track fields from the item's title and
 * description, leaving the tag fields blank. Then it opens dialog 2.
 */
package com.dev.app.aghani.chadia;

final class Audio491069_ShowUntaggedInfo implements Runnable {

	final Audio491069 outer;
    final AudioItem item;

    Audio491069_ShowUntaggedInfo(Audio491069 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
	public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.gettingTrackInfoItem = null;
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
