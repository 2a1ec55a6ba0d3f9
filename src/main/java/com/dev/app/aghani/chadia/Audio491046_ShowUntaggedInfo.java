/*
 * Fills the owner's track-info fields from the item alone, title and description with the other
 * fields blank, then closes dialog 3 and opens dialog 2.
 */
package com.dev.app.aghani.chadia;

final class Audio491046_ShowUntaggedInfo
	implements Runnable
{
	final Audio491046 owner;
	final AudioItem item;

    Audio491046_ShowUntaggedInfo(Audio491046 audio, AudioItem item)
    {
        owner = audio;
		this.item = item;
    }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Clears the running task and the pending item so no fetch is left recorded.
		owner.gettingTrackInfoItem = null;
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
