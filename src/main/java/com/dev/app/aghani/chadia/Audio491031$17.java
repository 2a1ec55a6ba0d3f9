package com.dev.app.aghani.chadia;

/**
 * Fills the outer activity's track-info fields from the item and the optional tags, then replaces
 * dialog 3 with dialog 2.
 */
final class Audio491031$17 implements TrackInfoCallback {

    final /* synthetic */ Audio491031        this$0;
    final /* synthetic */ AudioItem          val$item;

    Audio491031$17(final Audio491031 this$0,
                                                     final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTagsLoaded(final TrackInfo tagInfo) {
        this$0.removeDialog(3);
        this$0.createAmazonLink();
        this$0.trackInfoTitle = val$item.c;
        // A null tag result still shows the dialog; artist, album and year become empty strings
        // rather than null.
        if (tagInfo != null) {
            this$0.trackInfoArtist = tagInfo.c;
            this$0.trackInfoAlbum = tagInfo.d;
            this$0.trackInfoYear = tagInfo.e;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.d;
        // Runs after every field above is assigned, so it sees this track's values and not the
        // previous track's.
        this$0.createInfoMessage();
        this$0.showingTrackInfo = true;
        this$0.dismissTrackInfoRunnable();
        this$0.showDialog(2);
    }
}
