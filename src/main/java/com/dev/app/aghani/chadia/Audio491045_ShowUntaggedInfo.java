/*
 * A Runnable that fills the owner's track-info fields for an item that has no tags, using only its
 * title and description and clearing the other fields and any pending task, then shows dialog 2
 * scrolled to the top.
 */
package com.dev.app.aghani.chadia;

final class Audio491045_ShowUntaggedInfo   implements Runnable {

    final Audio491045 owner;
    final AudioItem item;
    
    Audio491045_ShowUntaggedInfo(Audio491045 owner,AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
		owner.pendingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
