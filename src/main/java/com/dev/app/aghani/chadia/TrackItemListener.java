package com.dev.app.aghani.chadia;

/**
 * Passes metadata for one item to the activity. It keeps the failing uri only for the two codes below.
 */
final class TrackItemListener implements StreamMetadataTask.Callback {
    final Audio491040 activity;
    final AudioItem item;

    TrackItemListener(Audio491040 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLoadError(String message, int errorCode) {
        // Only these two codes record the failing uri
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastHtml = message;
                break;
            default:
                break;
        }
    }
}
