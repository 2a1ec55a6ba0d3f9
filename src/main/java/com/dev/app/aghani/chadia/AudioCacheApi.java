package com.dev.app.aghani.chadia;

/**
 * Public cache API of AudioCacheService.
 */
public interface AudioCacheApi
{

    interface StatusListener
    {
        void onStatusChanged(String fileURL, CacheItem.CacheState status);
    }

}
