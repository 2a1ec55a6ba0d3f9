/*
 * When a TrackInfoTask finishes, records the item's title and description together with the
 * fetched artist, album and year in the owner, then closes dialog 3 and opens dialog 2.
 */
package com.dev.app.aghani.chadia;

final class Audio491046_TagInfoCallback
	implements TrackInfoTask.Callback
{
	final Audio491046 owner;
	final AudioItem item;

    Audio491046_TagInfoCallback(Audio491046 audio, AudioItem item)
    {
        owner = audio;
		this.item = item;
    }

	@Override
	public final void onTrackInfoReady(AudioItem trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of failing, so the dialog still
		// opens.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.gettingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
