/*
 * Reads the tags of one bundled asset in the background. setSource points the retriever at the
 * asset's slice of the file, and onPostExecute passes the resulting AudioItem to the callback.
 */
package com.dev.app.aghani.chadia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track; execute(getAssets().openFd(path)). Closes the descriptor. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

    private final TrackInfoTask.Callback callback;

    public AssetMetadataTask(TrackInfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used; the finally block closes it whether readTags returns
        // or throws.
        AssetFileDescriptor afd = params[0];
        try {
            return readTags(afd);
        } finally {
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        // The start offset and length confine reading to this asset's bytes within the larger
        // file.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        callback.onTrackInfoReady(info);
    }
}
