package com.dev.app.aghani.chadia;

final class Audio491069_TagInfoCallback implements TrackInfoTask.Callback {

	final Audio491069 this$0;
	final AudioItem val$item;

    Audio491069_TagInfoCallback(Audio491069 audio491069, AudioItem audioitem) {
        this$0 = audio491069;
        val$item = audioitem;
    }

    @Override
	public final void onTrackInfoReady(AudioItem trackinfo) {
    	// Dialog 3 is removed before any fields change, and dialog 2 is shown last, after the
    	// views are refreshed.
    	this$0.removeDialog(3);
    	this$0.trackInfoTask = null;
    	this$0.trackInfoTitle = val$item.title;

        // A null result gives empty artist, album and year, so values from an earlier track never
        // show.
        if (trackinfo != null) {
        	this$0.trackInfoArtist = trackinfo.artist;
        	this$0.trackInfoAlbum = trackinfo.album;
        	this$0.trackInfoYear = trackinfo.year;

        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }

        // The shoutcast field is always cleared; the title and description always come from the
        // item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.gettingTrackInfoItem = null;
        this$0.showDialog(2);

    }
}
