package com.dev.app.aghani.chadia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups (tags of an asset or a file, status of a live stream). The
 * result is handed over in onPostExecute, on the main thread; a cancelled task hands over nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Callback {
        /** info holds title, artist, album and year; null when the track has no tags. */
        void onTrackInfoReady(AudioItem info);
    }

    /**
     * Tags of the track that setSource points the retriever at, or null when it has none or
     * cannot be read.
     */
    protected AudioItem readTags(P source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, source);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (title == null && artist == null && album == null && year == null) {
                return null;
            }
            AudioItem info = new AudioItem();
            info.title = title;
            info.artist = artist;
            info.album = album;
            info.year = year;
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /** Sets the retriever's data source for readTags; the tag tasks override it. */
    protected void setSource(MediaMetadataRetriever retriever, P source) throws IOException {
        throw new IOException("no tags for this source");
    }
}
