package com.dev.app.aghani.chadia;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory audio-cache index (URL key -> CacheItem) of one cache file. All methods are
 * synchronized, because the loader, saver and updater workers use it besides the main thread.
 */
public class AudioCacheMap
{

    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean success);
    }

    private static final int FILE_VERSION = 1;

    public static AudioCacheMap defaultCache = new AudioCacheMap(null);

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();
    private int tempCounter;

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a cache file from the app's private files directory. Throws FileNotFoundException when
     * the file is missing and IOException when it is not a valid cache file.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try
        {
            if (in.readInt() != FILE_VERSION)
                throw new IOException("Unknown cache file format: " + filename);
            AudioCacheMap map = new AudioCacheMap(null);
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.inGlobalCache = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
            return map;
        }
        catch (IllegalArgumentException e)
        {
            // unknown state name
            throw new IOException(e);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Writes the map to a file in the app's private files directory, in the format load reads.
     */
    public synchronized void save(Context context, String filename) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try
        {
            out.writeInt(FILE_VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.inGlobalCache);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Never null: an unknown key gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Path of the file of a URL key, or the argument itself when it is the fileName of an entry.
     * "" when neither.
     */
    public synchronized String getPath(String keyOrFileName)
    {
        if (keyOrFileName == null || keyOrFileName.length() == 0)
            return "";
        CacheItem item = items.get(keyOrFileName);
        if (item != null)
            return item.fileName;
        for (CacheItem other : items.values())
        {
            if (keyOrFileName.equals(other.fileName))
                return keyOrFileName;
        }
        return "";
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.inGlobalCache;
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Creates the entry when needed, then tells the status listener (outside the lock).
     */
    public void setState(String key, CacheItem.CacheState state)
    {
        if (key == null || state == null)
            return;
        synchronized (this)
        {
            obtain(key).state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    public synchronized void setFlag(String key, boolean flag)
    {
        if (key != null)
            obtain(key).inGlobalCache = flag;
    }

    public synchronized void setProgress(String key, int progress)
    {
        if (key != null)
            obtain(key).progress = progress;
    }

    public synchronized void setPath(String key, String path)
    {
        if (key != null)
            obtain(key).fileName = path != null ? path : "";
    }

    /**
     * Directory of the downloaded files: "audio_cache" in the app's files directory, "" before
     * NetworkUtils.init has been called.
     */
    public String getDirectory()
    {
        Context context = NetworkUtils.appContext;
        if (context == null)
            return "";
        return new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A path inside getDirectory() that no file and no entry uses yet. The URL's file extension is
     * kept so players can tell the format.
     */
    public synchronized String createTempPath(String key)
    {
        String name = key != null ? key : "";
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0)
            end = query;
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end)
            end = fragment;
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && name.length() - dot <= 6 && name.substring(dot + 1).matches("[A-Za-z0-9]+"))
            extension = name.substring(dot);
        String prefix = "audio_" + Integer.toHexString(key != null ? key.hashCode() : 0) + "_" + Long.toString(System.currentTimeMillis(), 36) + "_";
        String path;
        do
        {
            path = new File(getDirectory(), prefix + tempCounter++ + extension).getAbsolutePath();
        }
        while (new File(path).exists() || !getPath(path).isEmpty());
        return path;
    }

    /**
     * Adds copies of other's entries; they replace entries with the same key.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        if (other == null || other == this)
            return;
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                CacheItem source = entry.getValue();
                CacheItem item = new CacheItem();
                item.fileName = source.fileName;
                item.inGlobalCache = source.inGlobalCache;
                item.state = source.state;
                item.progress = source.progress;
                copies.put(entry.getKey(), item);
            }
        }
        synchronized (this)
        {
            items.putAll(copies);
        }
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
