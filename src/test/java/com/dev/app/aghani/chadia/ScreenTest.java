/*
 * Drives each of twelve activity screens through Robolectric and checks playback, shuffle and
 * repeat modes, menus, context entries, track info, setting a sound, rotation and the screen's
 * PlaylistManager service. Each screen class is loaded by reflection from its simple name, and
 * that name is also the prefix of its resource arrays, preference file and manager actions. The
 * shared Host launches activities, gives access to the AudioService and settles until a condition
 * holds. Two local HTTP servers answering a stream status page, one well formed and one not, are
 * started before each test and stopped after it, together with the host and any registered manager
 * receiver. Streams and missing files are put in a playlist the test saves as JSON, which a LOAD
 * intent makes the screen show.
 */
package com.dev.app.aghani.chadia;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of each joined screen, through the screen as the launcher starts it; the test does the
 * system's part (Host). Tracks the shipped data does not reach (streams, missing files) come in a
 * playlist the test saves and has the screen's PlaylistManager load.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Package prefix used to build screen class names, manager actions and extras, and preference
     * file names.
     */
    private static final String P = "com.dev.app.aghani.chadia.";

    /**
     * Naming each run "{0}" labels it with the screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio491031"},
                {"Audio491049"},
                {"Audio491035"},
                {"Audio491045"},
                {"Audio491046"},
                {"Audio491037"},
                {"Audio491043"},
                {"Audio491041"},
                {"Audio491069"},
                {"Audio491065"},
                {"Audio491058"},
                {"Audio491040"},
        });
    }

    /**
     * Simple class name of the screen under test, e.g. "Audio491031", which resource names such as
     * "Audio491031_track_titles" start with.
     */
    private final String screen;
    private final Host host = new Host();
    private ActivityController<? extends Activity> controller;
    private HttpServer live;
    private HttpServer dead;
    /**
     * Counts requests to both servers together, so the stream test can tell that a failed status
     * page is not fetched twice.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Kept so stop() can unregister it; it stays null in tests that never call
     * managerBroadcasts().
     */
    private android.content.BroadcastReceiver managerReceiver;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void serve() throws Exception {
        // The test expects 128 to show as the bitrate and "Live Song, Part 2" as the song, so the
        // song field must be read with its own comma kept.
        live = statusServer("<html><body>12,1,40,100,9,128,Live Song, Part 2</body></html>");
        // This body has no comma-separated fields, so its stream's status counts as failed.
        dead = statusServer("<html><body>Not a status</body></html>");
    }

    /** A stream server whose SHOUTcast status page /7.html answers body. */
    private HttpServer statusServer(String body) throws java.io.IOException {
        // Port 0 lets the OS pick a free port, which url() reads back from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            reply(exchange, body);
        });
        server.start();
        return server;
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        // The content length is the character count, which equals the byte count only because both
        // bodies here are plain ASCII.
        exchange.sendResponseHeaders(200, body.length());
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body.getBytes());
        }
    }

    @After
    public void stop() {
        host.shutdown();
        // A delay of 0 closes each server at once without waiting for open exchanges.
        live.stop(0);
        dead.stop(0);
        if (managerReceiver != null) {
            LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(managerReceiver);
        }
    }

    // --- the screen, as a person would use it

    private AppCompatActivity launch(Bundle saved) throws Exception {
        return launch(screen, saved);
    }

    @SuppressWarnings("unchecked")
    private AppCompatActivity launch(String name, Bundle saved) throws Exception {
        // Class.forName fails with ClassNotFoundException if the screen name has no class in the
        // package.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(P + name);
        controller = host.launch(cls, new Intent(Host.app(), cls), saved);
        return activity();
    }

    /** A screen other than this one, with the same files under other titles. */
    private String otherScreen() {
        // Maps "Audio491031" to "Audio491035" and every other screen to "Audio491031", so it never
        // returns the current screen.
        return screen.equals("Audio491031") ? "Audio491035" : "Audio491031";
    }

    private AppCompatActivity activity() {
        return (AppCompatActivity) controller.get();
    }

    /**
     * getIdentifier returns 0 when no resource has this name and type.
     */
    private int id(String name, String type) {
        return Host.app().getResources().getIdentifier(name, type, Host.app().getPackageName());
    }

    /**
     * For screen "Audio491031" and suffix "_track_files" this reads the array
     * "Audio491031_track_files".
     */
    private String[] array(String suffix) {
        return Host.app().getResources().getStringArray(id(screen + suffix, "array"));
    }

    private String string(String name, Object... args) {
        return Host.app().getString(id(name, "string"), args);
    }

    private View view(String name) {
        return activity().findViewById(id(name, "id"));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private void click(String name) throws Exception {
        view(name).performClick();
        host.settle(() -> true);
    }

    private PlaylistAdapter rows() {
        return (PlaylistAdapter) ((RecyclerView) view("recycler")).getAdapter();
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        // The adapter is fetched on each pass and may be missing, in which case the list stays
        // empty rather than failing.
        for (int i = 0; rows() != null && i < rows().getItemCount(); i++) {
            titles.add(rows().getItem(i).title);
        }
        return titles;
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) view("recycler");
        // The RecyclerView only creates view holders after a measure and layout; a position that
        // does not fit in 480 by 800 pixels has no holder and fails here.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private MenuItem menuItem(String name) {
        Menu menu = ((Toolbar) view("toolbar")).getMenu();
        return menu.findItem(id(name, "id"));
    }

    private void menu(String name) throws Exception {
        MenuItem item = menuItem(name);
        assertNotNull(name, item);
        // Calls the activity's handler directly instead of clicking the toolbar, then lets the
        // host settle.
        activity().onOptionsItemSelected(item);
        host.settle(() -> true);
    }

    private void context(int group, int position) throws Exception {
        pick(group, position);
        host.settle(() -> true);
    }

    /** Long-presses a row and picks the entry of the given group from its context menu. */
    private void pick(int group, int position) {
        // The row's context-menu listener fills this builder; when several entries share a group,
        // the loop keeps the last one.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(position).createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        assertNotNull("context entry " + group, picked);
        // No settle here, so callers can act while the picked entry's work is still running.
        activity().onContextItemSelected(picked);
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private void play(int position) throws Exception {
        row(position).performClick();
        // Returns only once the service plays and its current index is the tapped row.
        host.settle(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == position);
    }

    private SharedPreferences modes() {
        // One preference file for all screens, which is why modes set on one screen show on
        // another.
        return Host.app().getSharedPreferences(P + "AudioActivity", 0);
    }

    private String managerAction(String action) {
        return P + screen + ".PlaylistManager." + action;
    }

    private Class<?> manager() throws ClassNotFoundException {
        // The manager class is screen name plus "_PlaylistManager", e.g.
        // "Audio491031_PlaylistManager", while its actions use ".PlaylistManager.".
        return Class.forName(P + screen + "_PlaylistManager");
    }

    /** Hands the manager its current playlist, as the screen does before EXPAND. */
    private void seedManager(Playlist seed) throws Exception {
        // Takes the first static method found whose name starts with "set" and whose only
        // parameter is a Playlist, and invokes it with no receiver.
        for (java.lang.reflect.Method method : manager().getDeclaredMethods()) {
            if (java.lang.reflect.Modifier.isStatic(method.getModifiers()) && method.getName().startsWith("set")
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[]{Playlist.class})) {
                method.setAccessible(true);
                method.invoke(null, seed);
                return;
            }
        }
        throw new AssertionError("no playlist setter in " + manager());
    }

    private String status() {
        // Null until the manager writes a STATUS for this screen.
        return Host.app().getSharedPreferences(P + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    /** The stored status of a manager that is still loading the playlist. */
    private void managerLoading() {
        // commit() writes synchronously, so the screen reads LOADING as soon as it starts.
        Host.app().getSharedPreferences(P + screen + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
    }

    private Intent managerIntent(String action) throws Exception {
        // Explicit component plus the screen-specific action, with the file name the screen uses.
        Intent intent = new Intent(managerAction("action." + action), null, Host.app(), manager());
        intent.putExtra(P + "PlaylistManager.extra.FILENAME", screen + "_playlist.json");
        return intent;
    }

    /** Records the screen's PlaylistManager broadcasts. */
    private List<String> managerBroadcasts() {
        final List<String> seen = new ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter();
        // All five manager broadcasts this file checks, under the screen's prefix.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(managerAction("broadcast." + b));
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                String action = intent.getAction();
                String state = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                // Keeps the last dotted segment plus any status, e.g. PLAYLIST_NOT_LOADED with
                // status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND".
                seen.add(action.substring(action.lastIndexOf('.') + 1) + (state != null ? ":" + state : ""));
            }
        };
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(managerReceiver, filter);
        return seen;
    }

    /** The screen's PlaylistManager loads a playlist the test saved; the screen shows it. */
    private void showPlaylist(String[] files, String[] types) throws Exception {
        // Titles are "Test 0", "Test 1" and so on, which the settle below and callers match
        // against the rows.
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Test " + i;
            descriptions[i] = "Description " + i;
        }
        Playlist playlist = new Playlist.PlaylistExpander("test/playlist", "test")
                .expand(files, titles, descriptions, types).build();
        new Playlist.PlaylistLoader(playlist).save(Host.app(), screen + "_playlist.json");
        Intent load = managerIntent("LOAD");
        // With a maximum age of 0 the test still waits for the rows, so a just-saved file is
        // expected to load.
        load.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        Host.app().startService(load);
        host.settle(() -> rowTitles().equals(Arrays.asList(titles)));
    }

    private static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void canWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) Host.app().getSystemService(android.content.Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the write-settings right appear withheld, MODE_ALLOWED granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), Host.app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private TextView dialogText(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads from the most recent dialog, whether or not it is showing.
        return (TextView) dialog.findViewById(id(name, "id"));
    }

    /** Waits for the track-info dialog to show title. */
    private void awaitTrackInfo(String title) throws Exception {
        // Waits for a showing AlertDialog whose title view holds the given text, not just any
        // dialog.
        host.settle(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && title.equals(dialogText("title_text").getText().toString()));
    }

    private void closeTrackInfo() throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle(() -> true);
        // Android prepares a managed dialog on every show, Robolectric only when it creates one:
        // the next show creates it anew
        activity().removeDialog(2);
    }

    // --- 1. Opening the screen

    @Test
    public void opensWithTitleRowsAndNoAds() throws Exception {
        AppCompatActivity activity = launch(null);

        // The action-bar title comes from the string resource named after the screen.
        assertEquals(string(screen + "_activity_title"), activity.getSupportActionBar().getTitle().toString());
        // With no saved state, the rows are the screen's own track titles in order.
        assertEquals(Arrays.asList(array("_track_titles")), rowTitles());
        assertEquals(View.GONE, view("contentAdLayout").getVisibility());
        assertEquals(string("no_track"), text("track_title"));

        // opened with a row to play while the player is idle and the playlist still loads
        controller.pause().stop().destroy();
        managerLoading();
        Class<? extends Activity> cls = activity.getClass();
        // AutoPlayTrack 1 asks for the second row to start once the playlist, still LOADING here,
        // arrives.
        controller = host.launch(cls, new Intent(Host.app(), cls).putExtra("AutoPlayTrack", 1), null);
        showPlaylist(array("_track_files"), array("_track_types"));
        host.settle(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 1);
    }

    // --- 2. Tapping a row plays it

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        launch(null);

        play(1);

        // Row 1 plays its own file from the screen's array.
        assertEquals(array("_track_files")[1], audio().getCurrentItem().uri);
        assertEquals(array("_track_titles")[1], text("track_title"));
        assertEquals(View.VISIBLE, view("pause").getVisibility());
        assertEquals(View.GONE, view("play").getVisibility());
        // The second track lasts 60 s: the seek bar counts milliseconds, so 60000 shows as "1:00".
        assertEquals("1:00", text("time_total"));
        assertEquals(60000, ((SeekBar) view("seekbar")).getMax());
    }

    // --- 3. Player buttons and the seek bar

    @Test
    public void playerButtonsAndSeekBarDriveThePlayer() throws Exception {
        launch(null);
        play(0);

        click("pause");
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, view("play").getVisibility());
        click("play");
        assertTrue(audio().isPlaying());

        click("next");
        host.settle(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 1);
        assertEquals(array("_track_titles")[1], text("track_title"));
        click("prev");
        host.settle(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 0);

        SeekBar seekBar = (SeekBar) view("seekbar");
        // Calls the listener with fromUser true as a drag would; 30000 ms must show as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle(() -> audio().getCurrentPosition() >= 30000);
        assertEquals("0:30", text("time_current"));

        menu("stop");
        host.settle(() -> audio().isStopped());
        assertEquals(View.VISIBLE, view("play").getVisibility());
    }

    // --- 4. Shuffle and repeat, kept across screens

    @Test
    public void shuffleAndRepeatModesAreKept() throws Exception {
        launch(null);
        play(0);

        // From the default mode, one tap moves repeat to ONE_TRACK, stored by enum name.
        click("indicator_repeat");
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        menu("repeat_mode_all");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        click("indicator_shuffle");
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());

        // another screen shows the same modes
        controller.pause().stop().destroy();
        launch(otherScreen(), null);
        // Rebuilds the menu so the check marks reflect the stored modes.
        activity().invalidateOptionsMenu();
        host.settle(() -> true);
        assertTrue(menuItem("repeat_mode_all").isChecked());
        assertTrue(menuItem("shuffle_mode_on").isChecked());
        menu("shuffle_mode_off");
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
    }

    // --- 5. Go to current track, share

    @Test
    public void goToCurrentTrackAndShare() throws Exception {
        launch(null);

        // Nothing plays yet, so this shows a toast instead of scrolling.
        menu("goto_current_track");
        assertEquals(string("no_current_track"), ShadowToast.getTextOfLatestToast());

        menu("share");
        Intent share = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With nothing playing, the share text names the app.
        assertEquals(string("listening_to", string("app_name")), share.getStringExtra(Intent.EXTRA_TEXT));

        // Context group 4 shares the row it was opened on, here the third row.
        context(4, 2);
        share = shadowOf(activity()).getNextStartedActivity();
        assertEquals(string("listening_to", array("_track_titles")[2]), share.getStringExtra(Intent.EXTRA_TEXT));

        play(1);
        menu("share");
        share = shadowOf(activity()).getNextStartedActivity();
        assertEquals(string("listening_to", array("_track_titles")[1]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // --- 6. Track info

    @Test
    public void trackInfoOfAnAssetShowsItsData() throws Exception {
        launch(null);

        // Context group 6 opens track info; every track-info test here uses it.
        context(6, 1);

        awaitTrackInfo(array("_track_titles")[1]);
        assertEquals(array("_track_descriptions")[1], dialogText("description_text").getText().toString());
        // The stream status view is hidden for an asset.
        assertEquals(View.GONE, dialogText("shoutcast_text").getVisibility());
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusAndSkipsAFailedOne() throws Exception {
        launch(null);
        // The live stream is row 0 and the failing one row 1.
        showPlaylist(new String[]{url(live), url(dead)}, new String[]{"stream", "stream"});

        context(6, 0);
        // The dialog title joins the row title and the song from the status page with a blank
        // line.
        awaitTrackInfo("Test 0\n\nLive Song, Part 2");
        String status = dialogText("shoutcast_text").getText().toString();
        assertTrue(status, status.startsWith(string("metadata_status_online")));
        assertTrue(status, status.contains(string("metadata_bitrate", 128)));
        closeTrackInfo();

        // a stream whose status page failed is not asked again
        context(6, 1);
        awaitTrackInfo("Test 1");
        // One request to each server so far: the live one for row 0 and the failed one for row 1.
        assertEquals(2, statusRequests.get());
        closeTrackInfo();
        context(6, 1);
        awaitTrackInfo("Test 1");
        // Opening the failed stream again adds no request, so the count stays at 2.
        assertEquals(2, statusRequests.get());
    }

    /**
     * Screens that, when an asset cannot be opened for its tags, show this toast, or ("") only
     * close the progress dialog, instead of the playlist data: their own code does so, or the
     * helper it hands that step to.
     */
    private static final Map<String, String> ASSET_FAILURE = new HashMap<>();

    static {
        ASSET_FAILURE.put("Audio491037", "error_could_not_get_selected_item");
        ASSET_FAILURE.put("Audio491043", "unable_to_get_track_info");
        ASSET_FAILURE.put("Audio491058", "");
        ASSET_FAILURE.put("Audio491040", "");
    }

    @Test
    public void trackInfoOfAMissingAssetFallsBackToThePlaylistData() throws Exception {
        launch(null);
        showPlaylist(new String[]{"missing.wav"}, new String[]{"audio"});

        context(6, 0);

        String failure = ASSET_FAILURE.get(screen);
        // An empty value means the screen only closes its progress dialog.
        if (failure != null && failure.isEmpty()) {
            // Robolectric's removeDialog forgets the managed dialog without dismissing it
            host.settle(() -> shadowOf(activity()).getDialogById(3) == null);
            assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
            return;
        } else if (failure != null) {
            host.settle(() -> string(failure).equals(ShadowToast.getTextOfLatestToast()));
            return;
        }

        // Screens not in the map show the playlist's own title and hide the artist line, since no
        // tags were read.
        awaitTrackInfo("Test 0");
        assertEquals(View.GONE, dialogText("artist_text").getVisibility());
    }

    // --- 7. Set as ringtone / notification sound / alarm

    @Test
    public void setAsNotificationSoundAsksForTheRightsThenSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The write-settings right starts withheld so the screen has to ask for it.
        canWriteSettings(false);
        // Storage is mounted and writable, so only the settings right is missing.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(null);

        // Context group 2 on row 0 sets the notification sound and first shows a confirmation
        // dialog.
        context(2, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle(() -> true);
        // Confirming sends the user to the system screen for the write-settings right, for a
        // result.
        Intent settings = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        canWriteSettings(true);
        // The right is granted before the result comes back, so the screen goes on to set the
        // sound.
        shadowOf(activity()).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle(() -> RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void aLiveStreamIsNotSetAsAnAlarm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(true);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(null);
        showPlaylist(new String[]{url(live)}, new String[]{"stream"});

        // Context group 3 on a stream row asks to set it as the alarm.
        context(3, 0);

        assertEquals(string("unable_to_set_live_stream", string("alarm_sound")), ShadowToast.getTextOfLatestToast());
        // A live stream starts no service; the toast is the only outcome.
        assertEquals(null, shadowOf(Host.app()).peekNextStartedService());
    }

    // --- 8. Refresh an expandable playlist

    @Test
    public void refreshExpandsThePlaylistAndShowsProgress() throws Exception {
        // a screen brought back while its expandable playlist was being loaded
        managerLoading();
        // Saved state marking a pending refresh of an expandable playlist; with status LOADING the
        // screen starts with no rows.
        Bundle saved = new Bundle();
        saved.putBoolean("NeedRefreshAction", true);
        saved.putBoolean("PlaylistIsExpandable", true);
        launch(saved);
        assertEquals(0, rowTitles().size());

        MenuItem refresh = menuItem("refresh");
        activity().onOptionsItemSelected(refresh);
        // While refreshing, the menu item shows an action view, cleared once the rows appear.
        assertNotNull(refresh.getActionView());
        host.settle(() -> rowTitles().equals(Arrays.asList(array("_track_titles"))));

        assertEquals(null, refresh.getActionView());
        // Refreshing expands the playlist and saves it, so the status ends as SAVED.
        host.settle(() -> "SAVED".equals(status()));
    }

    // --- 9. State across a rotation

    @Test
    public void trackInfoAndStatusSurviveARotation() throws Exception {
        launch(null);
        play(2);
        // Row 2 plays while the info of row 1 is open, so the two titles differ after recreation.
        context(6, 1);
        awaitTrackInfo(array("_track_titles")[1]);

        controller.recreate();
        host.settle(() -> true);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(array("_track_titles")[1], dialogText("title_text").getText().toString());
        assertEquals(array("_track_titles")[2], text("track_title"));

        // rotated while an asset's info is read and the playlist is still loading
        closeTrackInfo();
        // The info read is left running and the status set to LOADING before the rotation.
        pick(6, 1);
        managerLoading();
        controller.recreate();
        // Android brings the progress dialog back; Robolectric keeps no managed dialogs
        activity().showDialog(3);
        awaitTrackInfo(array("_track_titles")[1]);
    }

    // --- 10. Rows follow the player across screens

    @Test
    public void rowsFollowThePlayerAcrossScreens() throws Exception {
        // Two taps on next from idle; the row shown activated must be the player's current index.
        launch(null);
        click("next");
        click("next");
        assertTrue(row(audio().getPlaylist().getCurrentIndex()).isActivated());
        play(0);

        // the other screen's first row is the same file under another title
        ActivityController<? extends Activity> first = controller;
        first.pause().stop();
        launch(otherScreen(), null);
        String title = rowTitles().get(0);
        play(0);
        // The notification text follows the screen that started playback, whose title differs for
        // the same file.
        assertEquals(title, audio().getNowPlayingText());
        assertEquals(title, text("track_title"));
        assertTrue(row(0).isActivated());

        controller.pause().stop().destroy();
        controller = first;
        first.restart().resume();
        host.settle(() -> true);
        // Back on the first screen, the state marker of row 0 is expected hidden, though the same
        // file plays under the other screen's title.
        assertEquals(View.INVISIBLE, row(0).findViewById(id("row_state", "id")).getVisibility());
    }

    // --- 11. The PlaylistManager's intents

    @Test
    public void playlistManagerLoadsExpandsSavesAndCancels() throws Exception {
        // Registered before any intent so no broadcast is missed.
        List<String> seen = managerBroadcasts();

        Host.app().startService(managerIntent("LOAD"));
        // No playlist file exists yet, so the first LOAD reports NOT_FOUND.
        host.settle(() -> seen.size() == 1);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), seen);

        Intent expand = managerIntent("EXPAND");
        for (String[] extra : new String[][]{{"FILES", "_track_files"}, {"TITLES", "_track_titles"},
                {"DESCRIPTIONS", "_track_descriptions"}, {"TRACK_TYPES", "_track_types"}}) {
            // Passes the resource ids of the screen's four arrays as FILES_RES_ID, TITLES_RES_ID
            // and so on.
            expand.putExtra(P + "PlaylistManager.extra." + extra[0] + "_RES_ID", id(screen + extra[1], "array"));
        }
        expand.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Playlist seed = new Playlist.PlaylistExpander("seed/id", "seed").build();
        // An empty seed playlist is installed through the manager's static setter before EXPAND.
        seedManager(seed);
        Host.app().startService(expand);
        // Three broadcasts: the earlier NOT_LOADED plus EXPANDED and SAVED, in that order.
        host.settle(() -> seen.size() == 3);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen.subList(1, 3));
        assertEquals("SAVED", status());

        Host.app().startService(managerIntent("LOAD"));
        host.settle(() -> seen.size() == 4);
        assertEquals("PLAYLIST_LOADED", seen.get(3));
        // Loading the file just saved reports FRESH.
        assertEquals("FRESH", status());

        // A CANCEL followed by LOAD makes the fifth broadcast an ERROR with CANCELLED_LOADING.
        Host.app().startService(managerIntent("CANCEL"));
        Host.app().startService(managerIntent("LOAD"));
        host.settle(() -> seen.size() == 5);
        assertEquals("ERROR:CANCELLED_LOADING", seen.get(4));
    }

    @Test
    public void aStaleOrUnreadablePlaylistIsNotLoaded() throws Exception {
        List<String> seen = managerBroadcasts();
        Playlist playlist = new Playlist.PlaylistExpander("old/id", "old").expand(
                array("_track_files"), array("_track_titles"), array("_track_descriptions"), array("_track_types")).build();
        new Playlist.PlaylistLoader(playlist).save(Host.app(), screen + "_playlist.json");

        Intent load = managerIntent("LOAD");
        // A 1 ms maximum age with a 5 ms wait makes the saved file older than allowed, so it is
        // reported STALE.
        load.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 1L);
        Thread.sleep(5);
        Host.app().startService(load);
        host.settle(() -> seen.size() == 1);

        assertEquals("PLAYLIST_NOT_LOADED:STALE", seen.get(0));
        assertFalse(seen.contains("PLAYLIST_LOADED"));

        // Mode 0 replaces the file with text that is not a playlist.
        try (OutputStream out = Host.app().openFileOutput(screen + "_playlist.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        // Without a maximum age, the unreadable file reports ERROR_LOADING.
        Host.app().startService(managerIntent("LOAD"));
        host.settle(() -> seen.size() == 2);
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", seen.get(1));
    }
}
