package com.dev.app.aghani.chadia;

/**
 * One audio-cache entry. fileName holds the absolute path of the cached file ("" when none).
 */
public class CacheItem
{

    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public boolean inGlobalCache;
    public CacheState state = CacheState.NONE;
    // saved playback position
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
