/*
 * Runs download requests one at a time on the IntentService worker thread, streaming each URL into
 * a ".part" file beside the target and renaming it onto the target only after the byte count
 * checks out. onStartCommand, on the main thread, records each request's URL in queued, or for a
 * CANCEL marks it in cancelled. The worker polls cancelled before and during the copy and clears
 * both entries when the request ends. Each outcome goes out as a local broadcast carrying the
 * request's source, target and cache-file extras.
 */
package com.dev.app.aghani.chadia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one file at a time into a ".part" file and renames it when complete. Reports through
 * local broadcasts. The CANCEL action is handled at once on the main thread, so it reaches the
 * running download.
 */
public class FileDownloader extends IntentService
{

    static final String ACTION_CANCEL = "com.dev.app.aghani.chadia.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.dev.app.aghani.chadia.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.dev.app.aghani.chadia.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.dev.app.aghani.chadia.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.dev.app.aghani.chadia.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.dev.app.aghani.chadia.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.dev.app.aghani.chadia.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dev.app.aghani.chadia.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.dev.app.aghani.chadia.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dev.app.aghani.chadia.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_OVERWRITE = "com.dev.app.aghani.chadia.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dev.app.aghani.chadia.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.dev.app.aghani.chadia.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dev.app.aghani.chadia.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.dev.app.aghani.chadia.extra.ERROR_MESSAGE";
    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_INTERVAL_MS = 500;

    // URLs of the download requests not yet finished, and those of them that were cancelled;
    // both guarded by lock
    private final Object lock = new Object();
    private final Set<String> queued = new HashSet<>();
    private final Set<String> cancelled = new HashSet<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for each startService call, before the intent is queued for
     * onHandleIntent, so a cancel is recorded here while an earlier download is still running on
     * the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                boolean pending;
                synchronized (lock)
                {
                    pending = fromUri != null && queued.contains(fromUri);
                    if (pending)
                        cancelled.add(fromUri);
                }
                // a pending download reports CANCELLED itself; otherwise there is nothing to stop
                if (!pending)
                    broadcast(BROADCAST_CANCELLED, intent);
            } else
            if (fromUri != null)
            {
                synchronized (lock)
                {
                    // Recorded before super.onStartCommand queues the intent, so the URL is
                    // already pending by the time the worker sees it, and a cancel sent right
                    // after is honoured.
                    queued.add(fromUri);
                }
            }
        }
        // CANCEL intents go through the queue too (as no-ops), so that stopSelf(startId) works
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Returns before the try, so the finally cleanup runs only for download requests.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        try
        {
            if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
                broadcastError(intent, "Missing download source or target");
            else
                download(intent, fromUri, toPath);
        }
        finally
        {
            // Runs even when download throws or returns early, so a finished URL no longer counts
            // as pending and a later request for it starts without a stale cancel mark.
            synchronized (lock)
            {
                queued.remove(fromUri);
                cancelled.remove(fromUri);
            }
        }
    }

    private void download(Intent request, String fromUri, String toPath)
    {
        // Catches a cancel that arrived while this request waited behind others, before any
        // network work.
        if (isCancelled(fromUri))
        {
            broadcast(BROADCAST_CANCELLED, request);
            return;
        }
        File target = new File(toPath);
        // An existing target counts as done unless OVERWRITE is set; no request is made and
        // DOWNLOADED is sent at once.
        if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false))
        {
            broadcastDownloaded(request);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, request);
        // Writing to the .part file keeps a half-written download from appearing at toPath.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = connect(fromUri, request.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            // Anything but 200 is an error, including a 3xx that connect() returned at its
            // redirect limit or without a Location header.
            if (code != HttpURLConnection.HTTP_OK)
            {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null)
            {
                // Parameters are cut and the type lower-cased before the lookup, so "Text/HTML;
                // charset=UTF-8" is compared as "text/html"; the unacceptable list must hold
                // lower-case bare types to match.
                int separator = mimeType.indexOf(';');
                if (separator >= 0)
                    mimeType = mimeType.substring(0, separator);
                mimeType = mimeType.trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(mimeType))
                {
                    broadcastError(request, "Unacceptable content type: " + mimeType);
                    return;
                }
            }
            // This is -1 when the server sends no length or one beyond int range; -1 skips the
            // completeness check below.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            boolean wasCancelled = false;
            File directory = part.getParentFile();
            if (directory != null)
                directory.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[16384];
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // Checked after each read returns, so a cancel takes effect at the next chunk
                    // of up to 16 KB; a blocked read still waits for data or the 30 s read
                    // timeout.
                    if (isCancelled(fromUri))
                    {
                        wasCancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always reports; after that
                    // at most one PROGRESS goes out per 500 ms, and the last count may not be sent
                    // as PROGRESS.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS)
                    {
                        lastProgressTime = now;
                        broadcastProgress(request, progressBytes, totalBytes);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            if (wasCancelled)
            {
                part.delete();
                broadcast(BROADCAST_CANCELLED, request);
                return;
            }
            // Example: Content-Length 1000 but the stream ends after 600 bytes gives "Incomplete
            // download: 600 of 1000 bytes" and the part file is dropped.
            if (totalBytes >= 0 && progressBytes != totalBytes)
            {
                part.delete();
                broadcastError(request, "Incomplete download: " + progressBytes + " of " + totalBytes + " bytes");
                return;
            }
            // The old target is deleted first because File.renameTo may fail when the destination
            // exists; this is reached with OVERWRITE set or when the target appeared during the
            // download.
            if (target.exists())
                target.delete();
            if (!part.renameTo(target))
            {
                part.delete();
                broadcastError(request, "Unable to write " + toPath);
                return;
            }
            broadcastDownloaded(request);
        }
        catch (IOException | RuntimeException e)
        {
            // Covers IOExceptions from connecting, reading or writing, a malformed URL included,
            // and runtime exceptions; the exception text becomes the error message.
            part.delete();
            broadcastError(request, e.toString());
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Opens the URL, following redirects also between http and https (HttpURLConnection does not).
     */
    private static HttpURLConnection connect(String uri, String accept) throws IOException
    {
        // Each pass opens a fresh connection with redirects off, so a 3xx comes back here and its
        // Location is followed by hand. At most five redirects are followed: the sixth response is
        // returned even if it is a 3xx.
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++)
        {
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // 304 is not a redirect and a 3xx without Location cannot be followed; both are
            // returned for the caller to report as errors.
            if (code < 300 || code >= 400 || code == HttpURLConnection.HTTP_NOT_MODIFIED || location == null || redirects >= MAX_REDIRECTS)
                return connection;
            connection.disconnect();
            // Resolving against the current URL handles relative Locations: "/a/b.mp3" keeps the
            // current scheme and host and replaces the path.
            url = new URL(url, location);
        }
    }

    private boolean isCancelled(String fromUri)
    {
        synchronized (lock)
        {
            return cancelled.contains(fromUri);
        }
    }

    private void broadcast(String action, Intent request)
    {
        broadcastManager.sendBroadcast(newBroadcast(action, request));
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes)
    {
        Intent intent = newBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message)
    {
        Intent intent = newBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    // DOWNLOADED carries all request extras (AUTOPLAY, AUTOPLAY_INTENT, TIMESTAMP...)
    private void broadcastDownloaded(Intent request)
    {
        Intent intent = newBroadcast(BROADCAST_DOWNLOADED, request);
        // getExtras is null for an intent without extras; the copy also rewrites the three extras
        // newBroadcast set, with the same values.
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action, Intent request)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast repeats the request's source, target and cache file name so receivers
        // can tell which request it concerns.
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }
}
