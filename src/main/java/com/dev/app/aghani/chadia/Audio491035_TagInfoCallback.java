package com.dev.app.aghani.chadia;

/**
 * Fills the outer activity's track-info fields from the item and the optional tags, then replaces
 * dialog 3 with dialog 2.
 */
final class Audio491035_TagInfoCallback implements TrackInfoTask.Callback {

    final /* synthetic */ Audio491035        this$0;
    final /* synthetic */ AudioItem          val$item;

    Audio491035_TagInfoCallback(final Audio491035 this$0,
                                                     final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfoReady(final AudioItem tagInfo) {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null tag result still shows the dialog; artist, album and year become empty strings
        // rather than null.
        if (tagInfo != null) {
            this$0.trackInfoArtist = tagInfo.artist;
            this$0.trackInfoAlbum = tagInfo.album;
            this$0.trackInfoYear = tagInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
