package com.dev.app.aghani.chadia;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part under Robolectric, which only records startService: each started
 * service is created once and handed its start intents, and main-looper work is run, until a
 * condition holds.
 */
final class Host {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * MediaStore of a device that gives this app (targetSdk 28) legacy storage: it accepts the
     * DATA column, which Robolectric's own media provider (scoped storage) refuses.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        ContentValues inserted;
        Uri insertedUri;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            insertedUri = Uri.withAppendedPath(uri, "1");
            return insertedUri;
        }

        @Override
        public String getType(Uri uri) {
            return inserted != null ? inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Starts a screen as the launcher does. The system's part: binds reach the real AudioService,
     * and every track MediaPlayer opens has media info (60 s), as a device's decoder would give.
     */
    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent, Bundle saved) throws Exception {
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
                service(AudioService.class).onBind(new Intent(app(), AudioService.class)));
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        controller.create(saved).start().postCreate(saved).resume().visible();
        screens.add(controller);
        settle(() -> true);
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) controller(cls, new Intent(app(), cls)).get();
    }

    ServiceController<? extends Service> controller(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> controller = running.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls.getName(), controller);
        }
        return controller;
    }

    /** The system would destroy the service; the next start creates a new instance. */
    void destroy(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = running.remove(cls.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The process ends: every screen and service is destroyed, so none outlives the test. */
    void shutdown() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        screens.clear();
        // a request still running on an IntentService's worker finishes and its broadcasts are
        // delivered now: the support library's LocalBroadcastManager outlives the test
        for (ServiceController<? extends Service> controller : running.values()) {
            if (controller.get() instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /** Runs started services and main-looper work until the condition holds (10 s at most). */
    void settle(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app()).getNextStartedService();
            if (next != null) {
                start(next);
                continue;
            }
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        controller(cls, intent).withIntent(intent).startCommand(0, ++startId);
    }
}
