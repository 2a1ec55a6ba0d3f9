package com.dev.app.aghani.chadia;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A list of tracks with a cursor (the current index) and a play order, which is the list order or
 * a shuffled order. Built by PlaylistExpander (from resources or by expanding remote playlists)
 * or by PlaylistLoader (from a JSON file).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** Why the cursor moves: a user action, or a track that finished. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    private static final String TAG = "Playlist";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String id;
    public String name;
    public String assetFolder;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    // the seed's source arrays (files, titles, descriptions, track types)
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] types;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    // item indices in shuffled play order; made on the first need
    private int[] shuffledOrder;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when a track of the resource playlist is a remote playlist to expand. */
    public static boolean isExpandable(Context ctx, int trackTypesArrayResId, int trackFilesArrayResId) {
        // the track types alone decide it
        for (String type : ctx.getResources().getStringArray(trackTypesArrayResId)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public static void validateState() {
        // nothing to check: playlists keep themselves consistent
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** The track at i, or null for an invalid index. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /** Index of the current track, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes track i current; an invalid index clears the current track. */
    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return currentIndex != -1 && currentIndex == i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist: same id, even for a rebuilt object. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Same tracks in the same order. */
    public boolean contentEquals(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Same play order, shuffled or not. */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    /** Makes a new random play order that starts at the current track, which stays current. */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.add(0, currentIndex);
        }

        shuffledOrder = new int[order.size()];
        for (int i = 0; i < shuffledOrder.length; i++) {
            shuffledOrder[i] = order.get(i);
        }
    }

    /** Moves to the previous track of the play order; false when there is none to play. */
    public boolean moveToPrevious() {
        return move(-1, AdvanceReason.MANUAL);
    }

    /** Moves to the next track of the play order; false when there is none to play. */
    public boolean moveToNext(AdvanceReason reason) {
        return move(1, reason);
    }

    /**
     * A finished track repeats under ONE_TRACK; otherwise the cursor steps through the play order,
     * wrapping at either end unless repeat is OFF. Without a current track it goes to the first.
     */
    private boolean move(int step, AdvanceReason reason) {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = order[0];
            return true;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }

        int position = 0;
        while (order[position] != currentIndex) {
            position++;
        }
        position += step;
        if (position < 0 || position >= order.length) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = (position + order.length) % order.length;
        }
        currentIndex = order[position];
        return true;
    }

    /** Item indices in play order. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledOrder == null || shuffledOrder.length != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /** Element i of a, or null when a is null or too short. */
    private static String at(String[] a, int i) {
        return (a != null && i < a.length) ? a[i] : null;
    }

    /** Builds a playlist from the resource arrays, or by fetching the remote playlists they name. */
    public static class PlaylistExpander {

        private enum State { IDLE, EXPANDING, EXPANDED, FAILED }

        public String id;
        public String name;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] types;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        // written on the worker thread, read from the main thread
        private volatile State state = State.IDLE;
        private volatile boolean cancelled;

        public PlaylistExpander(Context ctx) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Reads the four parallel string arrays as tracks, without expanding them. */
        public PlaylistExpander loadFromResources(Context ctx, int filesRes, int titlesRes,
                                                  int descriptionsRes, int typesRes) {
            files = ctx.getResources().getStringArray(filesRes);
            titles = ctx.getResources().getStringArray(titlesRes);
            descriptions = ctx.getResources().getStringArray(descriptionsRes);
            types = ctx.getResources().getStringArray(typesRes);

            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.parse(at(types, i))));
            }
            return this;
        }

        /**
         * Replaces each "playlist" track by the entries of the M3U or PLS list at its uri; other
         * tracks are kept. Blocks on the network: call it on a worker thread.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            state = State.EXPANDING;
            tracks.clear();
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(at(trackTypes, i));
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addEntries(files[i], at(descriptions, i));
                    } else {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                state = State.EXPANDED;
            } catch (IOException e) {
                Log.w(TAG, "expanding " + id + " failed", e);
                state = State.FAILED;
            }
            return this;
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            if (cancelled || state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(tracks));
            playlist.id = id;
            playlist.name = name;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.types = types;
            return playlist;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING;
        }

        public boolean isSaving() {
            // the expander never saves; the manager's loader does
            return false;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops expand() at the next track or line; safe from any thread. */
        public void cancel() {
            cancelled = true;
        }

        /** Fetches the list at uri and adds each entry as an audio track. */
        private void addEntries(String uri, String description) throws IOException {
            List<String> lines = readLines(uri);
            if (lines == null) {
                return;
            }

            boolean pls = false;
            for (String line : lines) {
                if (line.equalsIgnoreCase("[playlist]")) {
                    pls = true;
                }
            }
            if (pls) {
                addPlsEntries(lines, description);
            } else {
                addM3uEntries(lines, description);
            }
        }

        /** M3U: each line not starting with '#' is an entry; "#EXTINF:dur,Title" gives its title. */
        private void addM3uEntries(List<String> lines, String description) {
            String title = null;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    tracks.add(new AudioItem(line, title, description, AudioItem.TrackType.AUDIO));
                    title = null;
                }
            }
        }

        /** PLS: "FileN=uri" entries, in N order, titled by "TitleN=title". */
        private void addPlsEntries(List<String> lines, String description) {
            Map<Integer, String> uris = new TreeMap<Integer, String>();
            Map<Integer, String> entryTitles = new TreeMap<Integer, String>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                try {
                    if (key.startsWith("file")) {
                        uris.put(Integer.parseInt(key.substring(4)), value);
                    } else if (key.startsWith("title")) {
                        entryTitles.put(Integer.parseInt(key.substring(5)), value);
                    }
                } catch (NumberFormatException e) {
                    // not a numbered entry
                }
            }
            for (Map.Entry<Integer, String> entry : uris.entrySet()) {
                tracks.add(new AudioItem(entry.getValue(), entryTitles.get(entry.getKey()),
                        description, AudioItem.TrackType.AUDIO));
            }
        }

        /** The trimmed lines at an http(s) url or a file path; null when cancelled. */
        private List<String> readLines(String uri) throws IOException {
            InputStream in;
            HttpURLConnection connection = null;
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(uri);
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8));
                List<String> lines = new ArrayList<String>();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (cancelled) {
                        return null;
                    }
                    lines.add(line.trim());
                }
                return lines;
            } finally {
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /** Saves a playlist to, and loads one from, a JSON file in the app's private files. */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLING, CANCELLED }

        // set to CANCELLED (or CANCELLING) from the main thread to stop a load
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED || state == LoaderState.CANCELLING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /**
         * Reads the playlist from filename. A missing file throws FileNotFoundException; a
         * malformed one sets FAILED; a cancel stops the load without a throw.
         */
        public void load(Context ctx, String filename) throws IOException {
            state = LoaderState.LOADING;
            String text;
            try {
                text = readAll(ctx.openFileInput(filename));
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (isCancelled()) {
                return;
            }

            try {
                JSONObject json = new JSONObject(text);
                lastModified = json.getLong("lastModified");
                playlist = fromJson(json);
            } catch (JSONException e) {
                Log.w(TAG, filename + " is not a playlist", e);
                state = LoaderState.FAILED;
                return;
            }
            if (!isCancelled()) {
                state = LoaderState.LOADED;
            }
        }

        /** The playlist read by load(). */
        public Playlist build(Context ctx) {
            return playlist;
        }

        /** Writes the playlist to filename, with the save time as lastModified. */
        public void save(Context ctx, String filename) throws IOException {
            state = LoaderState.SAVING;
            String text;
            try {
                lastModified = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("lastModified", lastModified);
                text = json.toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            if (isCancelled()) {
                return;
            }

            OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(UTF_8));
            } finally {
                out.close();
            }
            state = LoaderState.SAVED;
        }

        private static String readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return new String(bytes.toByteArray(), UTF_8);
            } finally {
                in.close();
            }
        }

        // JSON.put with a null value leaves the key out; a missing key reads back as null.

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("assetFolder", p.assetFolder);
            json.put("ownerClassName", p.ownerClassName);
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("expandMode", p.expandMode != null ? p.expandMode.name() : null);
            json.put("currentIndex", p.currentIndex);
            json.put("files", toJsonArray(p.files));
            json.put("titles", toJsonArray(p.titles));
            json.put("descriptions", toJsonArray(p.descriptions));
            json.put("types", toJsonArray(p.types));

            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("uri", item.uri);
                track.put("description", item.description);
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = string(track, "title");
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                item.uri = string(track, "uri");
                item.description = string(track, "description");
                item.type = AudioItem.TrackType.valueOf(track.getString("type"));
                items.add(item);
            }

            Playlist p = new Playlist(items);
            p.id = string(json, "id");
            p.name = string(json, "name");
            p.assetFolder = string(json, "assetFolder");
            p.ownerClassName = string(json, "ownerClassName");
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
            p.files = stringArray(json, "files");
            p.titles = stringArray(json, "titles");
            p.descriptions = stringArray(json, "descriptions");
            p.types = stringArray(json, "types");
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        private static JSONArray toJsonArray(String[] a) {
            if (a == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (String s : a) {
                array.put(s != null ? s : JSONObject.NULL);
            }
            return array;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String[] stringArray(JSONObject json, String key) throws JSONException {
            if (json.isNull(key)) {
                return null;
            }
            JSONArray array = json.getJSONArray(key);
            String[] a = new String[array.length()];
            for (int i = 0; i < a.length; i++) {
                a[i] = array.isNull(i) ? null : array.getString(i);
            }
            return a;
        }
    }
}
