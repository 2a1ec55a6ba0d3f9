package com.dev.app.aghani.chadia;

/**
 * Same display path as the tag callback, but without tags: artist, album, year and shoutcast are
 * always blanked, so values from an earlier track never carry over.
 */
final class Audio491035_ShowUntaggedInfo implements Runnable {

    final /* synthetic */ Audio491035        this$0;
    final /* synthetic */ AudioItem          val$item;

    Audio491035_ShowUntaggedInfo(final Audio491035 this$0,
                                                     final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
