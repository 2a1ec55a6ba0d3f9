/*
 * A tag-reading callback for one item: it copies artist, album and year from the result, or uses
 * empty strings when the result is null, while the title and description always come from the item
 * itself; it then clears the task and pending fields, resets scrolling and shows dialog 2.
 */
package com.dev.app.aghani.chadia;

final class Audio491045_TagInfoCallback implements TrackInfoTask.Callback {

    final Audio491045 owner;
    final AudioItem item;
    
    Audio491045_TagInfoCallback(Audio491045 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onTrackInfoReady(AudioItem ti) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
        if (null != ti) {
        	owner.trackInfoArtist = ti.artist;
        	owner.trackInfoAlbum = ti.album;
        	owner.trackInfoYear = ti.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
		owner.pendingTrackInfo = null;
		owner.showDialog(2);
	}
}
