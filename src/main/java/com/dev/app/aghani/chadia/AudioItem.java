package com.dev.app.aghani.chadia;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist, or the tags found for one. */
public class AudioItem implements Parcelable {

    /** Kind of track, from the "audio", "stream" and "playlist" entries of a track-types array. */
    public enum TrackType {
        AUDIO, STREAM, PLAYLIST;

        /** A live stream: nothing to download, stream metadata instead of tags. */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Parses a track-type string; an unknown or missing one is AUDIO. */
        static TrackType parse(String name) {
            if ("stream".equalsIgnoreCase(name)) {
                return STREAM;
            }
            if ("playlist".equalsIgnoreCase(name)) {
                return PLAYLIST;
            }
            return AUDIO;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    // has no uri, so isSameAs never matches it
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType type = TrackType.AUDIO;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A non-null item that matches no playlist entry. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe isSameAs. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** Same track: same uri and title. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    /** A network uri. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A path inside the APK assets (relative to Playlist.assetFolder). */
    public boolean isAsset() {
        return uri != null && !isRemote() && !uri.startsWith("/")
                && !uri.startsWith("file:") && !uri.startsWith("content:");
    }

    /** A remote file that can be cached; a live stream cannot. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
    }
}
