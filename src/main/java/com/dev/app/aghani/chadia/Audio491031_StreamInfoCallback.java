/*
 * A stream metadata callback bound to one item. Ready metadata is passed with that item to
 * outer.showTrackInfo, while a load error can store the failing url in outer.lastBadHtml and
 * otherwise does nothing.
 */
package com.dev.app.aghani.chadia;

/**
 * Show specific track info
 */
final class Audio491031_StreamInfoCallback implements StreamMetadataTask.Callback {

    final Audio491031 outer;
    final AudioItem item;

    Audio491031_StreamInfoCallback(final Audio491031 outer,
                                           final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(final StreamMetadata trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLoadError(final String url, final int errorType) {
        // only these error codes remember the failing url
        if (errorType != -3 && errorType != -1) {
            // Any other error type leaves lastBadHtml holding its previous value.
            return;
        }
        outer.lastBadHtml = url;
    }
}
