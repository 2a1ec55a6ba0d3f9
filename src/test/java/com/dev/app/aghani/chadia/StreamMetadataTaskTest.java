/*
 * Tests StreamMetadataTask against a real HTTP server on the loopback address. serve answers only
 * /7.html but hands the task a /stream uri, so the success case passes only if the task fetches
 * /7.html from the stream's host. lookUp records callbacks into the shared metadata and errors
 * fields, and each test asserts on them after the callback has been delivered.
 */
package com.dev.app.aghani.chadia;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {

    /**
     * The server is kept so tearDown can stop it; it stays null in the closed-port test, which
     * never serves.
     */
    private HttpServer server;
    /**
     * Each entry is "uri errorType", so a test can compare the whole list against one expected
     * string.
     */
    private final List<String> errors = new ArrayList<>();
    private StreamMetadata metadata;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body at /7.html; returns the uri of a stream on that server. */
    private String serve(final String body) throws Exception {
        // Port 0 lets the system pick a free port, which is then read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Blocks until both the background work and the posted callback have run.
     */
    private void lookUp(String uri) throws Exception {
        StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.Callback() {
            @Override
            public void onMetadataReady(StreamMetadata m) {
                metadata = m;
            }

            @Override
            public void onLoadError(String uri, int errorType) {
                errors.add(uri + " " + errorType);
            }
        });
        task.execute(uri);
        // get waits for the background step to finish, so the result or error is ready before the
        // looper is idled.
        task.get();
        // The callbacks are delivered on the main looper, so without idling it the fields would
        // still be unset when the asserts run.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void statusLineIsParsed() throws Exception {
        lookUp(serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Artist - Song</body></html>"));

        assertEquals(0, errors.size());
        // The status line maps 12 to current listeners, 1 to status, and the sixth field, 128, to
        // bitrate; the rest is the title.
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song", metadata.getSongTitle());
    }

    @Test
    public void htmlPageIsAnError() throws Exception {
        String uri = serve("<html><body><h1>Welcome</h1></body></html>");
        lookUp(uri);

        // A page without a status line gives error type -3, and the task still reports the shared
        // empty metadata.
        assertEquals(Arrays.asList(uri + " -3"), errors);
        assertSame(StreamMetadata.empty(), metadata);
    }

    @Test
    public void closedPortIsAConnectionError() throws Exception {
        // The port is bound and then closed, so the connection is likely refused, which the task
        // reports as error type -1.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String uri = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        lookUp(uri);

        assertEquals(Arrays.asList(uri + " -1"), errors);
        assertSame(StreamMetadata.empty(), metadata);
    }
}
