/*
 * Unit checks of Playlist's navigation and persistence: stepping forward and back under each
 * repeat mode, shuffling, and saving to and loading from an app-private JSON file through
 * PlaylistLoader. They also cover deciding from track-type resources whether a playlist needs
 * expanding. Playlists are built in memory from numbered tracks, except where a test supplies a
 * file or fake resources.
 */
package com.dev.app.aghani.chadia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Tracks track0.mp3 upward, titled Track 0 upward, with no description; repeat and shuffle
     * stay at their defaults, which repeatOffStopsAtEitherEnd takes as off.
     */
    private static Playlist playlist(int count) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < count; i++) {
            items.add(new AudioItem("track" + i + ".mp3", "Track " + i, null, AudioItem.TrackType.AUDIO));
        }
        return new Playlist(items);
    }

    @Test
    public void repeatOffStopsAtEitherEnd() {
        Playlist p = playlist(3);

        // A fresh playlist's first advance succeeds and lands on index 0.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // At the last track with repeat off, moving on reports false and leaves the index where it
        // was; moveToPrevious behaves the same at index 0.
        assertFalse(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAround() {
        Playlist p = playlist(3);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);

        // With ALL_TRACKS, 2 wraps to 0 going forward and 0 back to 2 going backward.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void repeatOneRepeatsFinishedTrackButUserTapMoves() {
        Playlist p = playlist(3);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);

        // ONE_TRACK only holds the index for an AUTOMATIC advance; a MANUAL one moves on and, from
        // the last track, wraps to 0.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsCurrentAndVisitsAll() {
        Playlist p = playlist(10);
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps the current track where it is, index 4 before and after.
        p.shuffle();
        assertEquals(4, p.getCurrentIndex());

        Set<Integer> visited = new HashSet<Integer>();
        visited.add(p.getCurrentIndex());
        // Runs until moveToNext reports the end of the shuffled order; 10 distinct indices means
        // every track came up.
        while (p.moveToNext(Playlist.AdvanceReason.AUTOMATIC)) {
            visited.add(p.getCurrentIndex());
        }
        assertEquals(10, visited.size());
    }

    @Test
    public void loaderSaveThenLoadRoundTrip() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Playlist p = playlist(3);
        p.id = "Audio491031/playlist_1";
        p.name = "Radio";
        p.assetFolder = "music";
        p.ownerClassName = "com.dev.app.aghani.chadia.Audio491031";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // files and types are set directly and must survive the round trip as arrays, while titles
        // is left unset and loads back as null.
        p.files = new String[] {"a.mp3", "http://example.invalid/list.m3u"};
        p.types = new String[] {"audio", "playlist"};
        p.getItem(1).artist = "Artist";
        p.getItem(1).year = "1999";
        // A STREAM track, checked after loading through isLiveStream.
        p.getItem(2).type = AudioItem.TrackType.STREAM;
        p.setCurrentIndex(1);

        // Lower bound for lastModified, which must fall between this moment and the check after
        // loading.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(ctx, "test_playlist.json");
        assertEquals(Playlist.PlaylistLoader.LoaderState.SAVED, saver.state);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "test_playlist.json");
        Playlist q = loader.build(ctx);

        assertTrue(loader.lastModified >= before && loader.lastModified <= System.currentTimeMillis());
        assertTrue(q.contentEquals(p));
        assertTrue(q.isSamePlaylist(p));
        assertEquals("Radio", q.name);
        assertEquals("music", q.assetFolder);
        assertEquals(p.ownerClassName, q.ownerClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.ExpandMode.AUTOMATIC, q.expandMode);
        assertArrayEquals(p.files, q.files);
        assertArrayEquals(p.types, q.types);
        assertNull(q.titles);
        assertEquals("Artist", q.getItem(1).artist);
        assertEquals("1999", q.getItem(1).year);
        assertTrue(q.getItem(2).type.isLiveStream());
        assertEquals(1, q.getCurrentIndex());
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingMissingFileThrowsFileNotFound() throws Exception {
        new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "no_such_playlist.json");
    }

    @Test
    public void loadingMalformedFileFails() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Writes a file that exists but is not JSON, so load gets past the missing-file case and
        // must report the failure through isFailed instead of throwing.
        FileOutputStream out = ctx.openFileOutput("bad_playlist.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "bad_playlist.json");
        assertTrue(loader.isFailed());
    }

    @Test
    public void expandableWhenAnyTrackIsPlaylist() {
        // Both calls see the same types through every resource array; one playlist entry is enough
        // for true, while audio and stream alone give false.
        assertTrue(Playlist.isExpandable(contextWithTypes("audio", "playlist"), 1, 2));
        assertFalse(Playlist.isExpandable(contextWithTypes("audio", "stream"), 1, 2));
    }

    /** A context whose string-array resources are all the given track types. */
    private static Context contextWithTypes(final String... types) {
        final Resources base = RuntimeEnvironment.getApplication().getResources();
        // Built on the application's real assets, metrics and configuration, overriding only
        // getStringArray.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return types;
            }
        };
        // Wraps the application so only getResources changes.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
