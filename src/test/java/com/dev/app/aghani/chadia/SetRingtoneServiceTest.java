/*
 * Runs SetRingtoneService directly on a one-track playlist and checks the local broadcast it
 * sends. For a readable asset it also checks the file copied to public storage, the values
 * inserted into the media store provider and the default sound that results; a missing asset must
 * give only ERROR.
 */
package com.dev.app.aghani.chadia;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's actions and extras.
     */
    private static final String P = "com.dev.app.aghani.chadia.SetRingtoneService.";

    /**
     * Broadcast actions in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private Host.MediaStoreStandIn mediaStore;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // Registered under MediaStore.AUTHORITY so the service's insert reaches it; it keeps the
        // inserted values and the returned uri.
        mediaStore = Robolectric.buildContentProvider(Host.MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get();
    }

    /** Runs the service on asset track uri as ringtone type. */
    private void setRingtone(String uri, int type) {
        AudioItem item = new Playlist.PlaylistExpander("test/ringtone", "Test").expand(
                new String[] {uri}, new String[] {"Song One"}, new String[] {""}, new String[] {"audio"})
                .build().getItem(0);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // Created but not started; onHandleIntent runs on the test thread, and idling the main
        // looper delivers the local broadcasts it queued there.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void assetBecomesTheNotificationSound() {
        setRingtone("track1.wav", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(Arrays.asList(P + "RINGTONE_SET"), broadcasts);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.wav");
        // The asset is copied into the public notifications folder under its own file name.
        assertTrue(file.length() > 0);
        assertEquals(file.getAbsolutePath(), mediaStore.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, mediaStore.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The default notification sound is the uri the media store returned.
        assertEquals(mediaStore.insertedUri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void missingAssetIsAnError() {
        setRingtone("missing.wav", RingtoneManager.TYPE_ALARM);

        // A missing asset sends only ERROR, never RINGTONE_SET.
        assertEquals(Arrays.asList(P + "ERROR"), broadcasts);
    }
}
