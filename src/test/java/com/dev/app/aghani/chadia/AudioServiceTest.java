/*
 * Checks AudioService's playback commands by calling onStartCommand directly and then running the
 * main looper. That run delivers the service's posted work and its local broadcasts to a receiver,
 * which records them in order. ShadowMediaPlayer gives every data source a 60-second duration, so
 * preparing succeeds and getDuration is known. The tests cover play, pause, next, completion with
 * repeat off and on, seeking, and playing a track of a playlist the service has not loaded yet.
 */
package com.dev.app.aghani.chadia;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's actions, extras and broadcasts as the tests spell them.
     */
    private static final String P = "com.dev.app.aghani.chadia.";

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(60000, 0) gives each track a 60000 ms duration, which
        // playStartsTheTrackAndBroadcasts reads back from getDuration.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED",
                "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // Without the default category in the filter, broadcasts sent with it would not reach the
        // receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only created, never started through the system: each test feeds intents straight to
        // onStartCommand.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist("test/playlist_a"));
    }

    /** Three asset tracks, "Song One" to "Song Three". */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, "Test").expand(
                new String[] {"track1.wav", "track2.wav", "track3.wav"},
                new String[] {"Song One", "Song Two", "Song Three"},
                new String[] {"First", "Second", "Third"},
                new String[] {"audio", "audio", "audio"}).build();
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index means the command carries no TRACK_INDEX extra, which is how pause and
        // next are sent.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Runs what the command posted to the main looper, so state and broadcasts are settled
        // before asserting.
        ShadowLooper.idleMainLooper();
    }

    private void play(int trackIndex) {
        command(service.getPlayAction(), trackIndex);
    }

    private Intent lastBroadcast(String name) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private List<String> statesBroadcast() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playStartsTheTrackAndBroadcasts() {
        play(1);

        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPrepared());
        assertEquals(60000, service.getDuration());
        assertEquals("Song Two", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);
        // Exactly two state broadcasts, Preparing then Playing, for one play command.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), statesBroadcast());
        assertEquals("Song Two", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void pausePauses() {
        play(1);
        command(service.getPauseAction(), -1);

        assertTrue(service.isPaused());
        assertEquals("Paused", lastBroadcast("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void nextPlaysTheNextTrack() {
        play(1);
        command(service.getNextAction(), -1);

        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Song Three", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertNotNull(lastBroadcast("TRACK_CHANGED"));
    }

    @Test
    public void completionOfTheLastTrackStopsWithRepeatOff() {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        // Fakes the player reaching the end of the last track; the looper run after it lets the
        // service react.
        shadowOf(service.player).invokeCompletionListener();
        ShadowLooper.idleMainLooper();

        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // After stopping, the now-playing text is broadcast as an empty string rather than left at
        // the last title.
        assertEquals("", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void completionOfTheLastTrackWrapsWithRepeatAll() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        shadowOf(service.player).invokeCompletionListener();
        ShadowLooper.idleMainLooper();

        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Song One", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekToBroadcastsThePosition() {
        play(0);
        service.seekTo(5000);
        ShadowLooper.idleMainLooper();

        // -1 is only the default for a missing extra, so a broadcast without the position fails
        // the check.
        assertEquals(5000, lastBroadcast("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirst() {
        Intent loadIntent = new Intent("test.action.LOAD", null, app, AudioService.class);
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 0);
        // The id differs from the loaded playlist_a, so the service must first fire the load
        // intent instead of playing.
        intent.putExtra(P + "extra.PLAYLIST_ID", "test/playlist_b");
        // TRACK_INDEX says 0 but the loaded playlist ends at index 2, the track titled Song Three,
        // so the title picks the track once the list arrives.
        intent.putExtra(P + "extra.TITLE", "Song Three");
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, loadIntent, 0));
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();

        assertEquals("test.action.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Static entry point; afterwards the service created in setUp holds playlist_b and plays,
        // so it reaches that running instance.
        AudioService.onPlaylistLoaded(playlist("test/playlist_b"));
        ShadowLooper.idleMainLooper();

        assertEquals("test/playlist_b", service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
