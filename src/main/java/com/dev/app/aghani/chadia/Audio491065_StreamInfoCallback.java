/*
 * Routes a stream-metadata lookup for one captured item back to Audio491065. Loaded metadata goes
 * to showTrackInfo, and certain load errors store their text in lastBadHtml.
 */
package com.dev.app.aghani.chadia;

final class Audio491065_StreamInfoCallback
    implements StreamMetadataTask.Callback
{
    final Audio491065 outer;
    final AudioItem item;

    @Override
    public final void onLoadError(String statusLine, int receivedBytes)
    {
        // Only the codes -3 and -1 record the uri. Any other value leaves lastBadHtml
        // unchanged.
        if(receivedBytes == -3 || receivedBytes == -1)
            outer.lastBadHtml = statusLine;
    }

    @Override
    public final void onMetadataReady(StreamMetadata tags)
    {
        // Pairs the metadata with the item captured at construction.
        outer.showTrackInfo(item, tags);
    }

    Audio491065_StreamInfoCallback(Audio491065 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
