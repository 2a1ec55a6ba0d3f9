/*
 * Receives metadata-loading results for one AudioItem and passes them to its Audio491037 owner:
 * loaded metadata is shown for that item, and a failed response is kept in the owner's lastBadHtml
 * only for error codes -3 and -1.
 */
package com.dev.app.aghani.chadia;

final class ItemCallbackImpl implements StreamMetadataTask.Callback {

    final Audio491037 outer;
    final AudioItem item;

    ItemCallbackImpl(Audio491037 outer, AudioItem audioitem) {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void onMetadataReady(StreamMetadata loadeddata) {
        outer.showTrackInfo(item, loadeddata);
    }

    @Override
    public final void onLoadError(String html, int parseError) {
        // Only error codes -3 and -1 keep the failed response
        if (parseError != -3 && parseError != -1) {
            return;
        }
        outer.lastBadHtml = html;
    }
}
