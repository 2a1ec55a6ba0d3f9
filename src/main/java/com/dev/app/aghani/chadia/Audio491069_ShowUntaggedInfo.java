package com.dev.app.aghani.chadia;

final class Audio491069_ShowUntaggedInfo implements Runnable {

	final Audio491069 this$0;
    final AudioItem val$item;

    Audio491069_ShowUntaggedInfo(Audio491069 audio491069, AudioItem audioitem) {
        this$0 = audio491069;
        val$item = audioitem;
    }

    @Override
	public final void run() {
        // This does the same as the callback with no track info: the title and description come
        // from the item and every other field is blank.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // showingTrackInfo is set before dialog 2 is shown.
        this$0.showDialog(2);
    }
}
