/*
 * Checks that PlaylistExpander replaces each track of type playlist with the entries of the M3U or
 * PLS file fetched over HTTP, keeping the other tracks in place. It also checks that a failed
 * fetch or a cancelled expander builds null. A local server on a free port serves the two playlist
 * bodies.
 */
package com.dev.app.aghani.chadia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An EXTINF title for the first entry only, then a blank line that yields no track; two
        // entries in all, so the result has 3 items counting song.mp3.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,First\nhttp://a.invalid/1\n\nhttp://a.invalid/2\n");
        // Entries are paired by number, FileN with TitleN, so One and Two land on the two URLs in
        // order.
        serve("/list.pls", "[playlist]\nFile1=http://b.invalid/1\nTitle1=One\nFile2=http://b.invalid/2\n"
                + "Title2=Two\nNumberOfEntries=2\nVersion=2\n");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, final String body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }

    private Playlist expand(Playlist.PlaylistExpander expander, String playlistUrl) {
        // The second track, of type playlist, is the one fetched; its description remote passes to
        // the expanded entries, as item 1 shows.
        return expander.expand(
                new String[] {"song.mp3", playlistUrl},
                new String[] {"Song", "Remote list"},
                new String[] {"local", "remote"},
                new String[] {"audio", "playlist"}).build();
    }

    @Test
    public void expandsM3uAndKeepsOtherTracks() {
        Playlist p = expand(new Playlist.PlaylistExpander("id1", "name"), base + "/list.m3u");

        assertEquals(3, p.size());
        assertEquals("song.mp3", p.getItem(0).uri);
        assertEquals("Song", p.getItem(0).title);
        assertEquals("http://a.invalid/1", p.getItem(1).uri);
        assertEquals("First", p.getItem(1).title);
        assertEquals("remote", p.getItem(1).description);
        assertEquals(AudioItem.TrackType.AUDIO, p.getItem(1).type);
        assertEquals("http://a.invalid/2", p.getItem(2).uri);
        assertEquals("id1", p.id);
    }

    @Test
    public void expandsPls() {
        Playlist p = expand(new Playlist.PlaylistExpander("id1", "name"), base + "/list.pls");

        assertEquals(3, p.size());
        assertEquals("http://b.invalid/1", p.getItem(1).uri);
        assertEquals("One", p.getItem(1).title);
        assertEquals("http://b.invalid/2", p.getItem(2).uri);
        assertEquals("Two", p.getItem(2).title);
    }

    @Test
    public void fetchFailureBuildsNull() {
        // No context is registered for this path, so the fetch fails and build returns null rather
        // than a list with the remote track dropped.
        assertNull(expand(new Playlist.PlaylistExpander("id1", "name"), base + "/missing.m3u"));
    }

    @Test
    public void cancelledExpanderBuildsNull() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id1", "name");
        // Cancelled before expand runs, which is enough for build to return null even though the
        // list is served.
        expander.cancel();

        assertTrue(expander.isCancelled());
        assertNull(expand(expander, base + "/list.m3u"));
    }
}
