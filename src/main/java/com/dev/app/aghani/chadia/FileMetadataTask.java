/*
 * Reads a track's tags off the main thread through the inherited readTags and delivers the
 * resulting AudioItem to the callback on the main thread.
 */
package com.dev.app.aghani.chadia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by a file path or an http(s) URL; execute(uri). */
public class FileMetadataTask extends TrackInfoTask<String, AudioItem> {

    private final TrackInfoTask.Callback callback;

    public FileMetadataTask(TrackInfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioItem doInBackground(String... params) {
        // Only params[0] is used; execute() with no argument throws
        // ArrayIndexOutOfBoundsException.
        return readTags(params[0]);
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, String uri) {
        // Only these two prefixes, matched case-sensitively, take the URL form with an empty
        // header map; anything else is passed as a path.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        callback.onTrackInfoReady(info);
    }
}
