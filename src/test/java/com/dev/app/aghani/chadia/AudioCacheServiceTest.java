/*
 * Drives AudioCacheService through start intents, as the screens send them, with Host running each
 * queued start and the main looper until a condition holds. A local HTTP server serves an audio
 * body and an HTML page, both under .mp3 paths. The tests check the stored bytes, the refusal of
 * HTML, deletion, and that the cache index is saved and reloaded after the service is destroyed.
 */
package com.dev.app.aghani.chadia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService's jobs, by intent as the screens start it, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Body of /song.mp3; the download test compares the stored file with these bytes exactly.
     */
    private static final byte[] SONG = "ID3 placeholder song bytes".getBytes();
    private final Host host = new Host();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG));
        // Also status 200 and an .mp3 path, but with an HTML content type and body; the refusal
        // test expects ERROR for it.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void stop() {
        server.stop(0);
        host.shutdown();
        // Registers the cache name with null again, the same call the restart test makes so its
        // registry starts empty, so the next test begins with a fresh registry.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void startCache(String action, String uri) {
        // An explicit intent to AudioCacheService; startService is only recorded here, and the
        // start runs when settle picks it up.
        Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action." + action, null, Host.app(), AudioCacheService.class);
        intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", uri);
        Host.app().startService(intent);
    }

    private AudioCacheService download(String uri) throws Exception {
        startCache("DOWNLOAD", uri);
        // Host creates the service once and hands later start intents to this same instance, so
        // the returned object is the one that does the download.
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Waits for either end state, so the HTML test can use the same helper and then check for
        // ERROR.
        host.settle(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED
                || cache.getCacheItem(uri).state == CacheItem.CacheState.ERROR);
        return cache;
    }

    @Test
    public void downloadStoresTheFileAndFlagsTheEntry() throws Exception {
        AudioCacheService cache = download(url("/song.mp3"));

        assertTrue(cache.isDownloaded(url("/song.mp3")));
        File file = new File(cache.getCachePath(url("/song.mp3")));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));

        // asked again, it is already there and the download notification goes away
        startCache("DOWNLOAD", url("/song.mp3"));
        host.settle(() -> cache.getCacheItem(url("/song.mp3")).state == CacheItem.CacheState.READY);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        AudioCacheService cache = download(url("/page.mp3"));

        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url("/page.mp3")).state);
        assertFalse(cache.isDownloaded(url("/page.mp3")));
        assertFalse(new File(cache.getCachePath(url("/page.mp3"))).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/song.mp3");
        AudioCacheService cache = download(uri);
        File file = new File(cache.getCachePath(uri));

        startCache("DELETE", uri);
        // Waits on both the file and the state, so the assertion after it sees the finished
        // delete.
        host.settle(() -> !file.exists() && cache.getCacheItem(uri).state == CacheItem.CacheState.READY);

        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void theCacheIndexSurvivesARestart() throws Exception {
        String uri = url("/song.mp3");
        // as the screens' cache connection does once bound
        AudioCacheService cache = (AudioCacheService) ((LocalBinder) host.service(AudioCacheService.class)
                .onBind(new Intent())).serviceRef.get();
        // Selects the index file by the same name the teardown and the restart register, so it is
        // the one saved and later reloaded.
        cache.selectCache("audio_cache.dat");
        final boolean[] saved = {false};
        IntentFilter filter = new IntentFilter("com.dev.app.aghani.chadia.AudioCacheSaver.broadcast.SAVED");
        // The filter also carries the default category, so broadcasts sent with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved[0] = true;
            }
        }, filter);
        download(uri);
        // the service has its save confirmed, so stopping it starts no second save
        host.settle(() -> saved[0]);

        // a new process: the service and its registry start empty and load the saved file
        host.destroy(AudioCacheService.class);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService restarted = host.service(AudioCacheService.class);
        restarted.selectCache("audio_cache.dat");
        // Loading runs through started services and the main looper, so the test settles until the
        // entry reports downloaded instead of checking at once.
        host.settle(() -> restarted.isDownloaded(uri));

        assertTrue(new File(restarted.getCachePath(uri)).exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getCacheItem(uri).state);
    }
}
