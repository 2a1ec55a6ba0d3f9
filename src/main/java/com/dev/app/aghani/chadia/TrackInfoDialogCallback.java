/*
 * Takes the result of a track info lookup, closes dialog 3, copies the item's title and
 * description and the returned artist, album and year into the activity's fields, then shows
 * dialog 2.
 */
package com.dev.app.aghani.chadia;

final class TrackInfoDialogCallback
		implements TrackInfoTask.Callback
{
	final Audio491058 outer;
	final AudioItem item;

	TrackInfoDialogCallback(Audio491058 activity, AudioItem audioitem)
	{
		this.outer = activity;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfoReady(AudioItem trackinfo)
	{
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			// A null result still opens dialog 2, with empty artist, album and year instead of
			// null.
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
