package com.dev.app.aghani.chadia;

final class TrackInfoFallback
		implements Runnable
{
	final Audio491058 outer;
	final AudioItem item;

	TrackInfoFallback(Audio491058 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same result as a null track info in TrackInfoDialogCallback, except that
		// pendingItem is cleared before the fields are filled.
		outer.removeDialog(3);
		outer.pendingTask = null;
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
