package com.dev.app.aghani.chadia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one: the registered map of
 * that file, or else the file itself, gets the entry as downloaded and the file is saved. Started
 * with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{

    private static final String ACTION_SET_DOWNLOADED = "com.dev.app.aghani.chadia.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dev.app.aghani.chadia.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dev.app.aghani.chadia.extra.KEY";
    private static final String EXTRA_PATH = "com.dev.app.aghani.chadia.extra.PATH";
    private static final int NOTIFICATION_ID = 7302;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = "com.dev.app.aghani.chadia.AudioCacheUpdater.broadcast.ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0)
        {
            try
            {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null)
                {
                    try
                    {
                        map = AudioCacheMap.load(this, filename);
                    }
                    catch (FileNotFoundException e)
                    {
                        // the file does not exist yet
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename);
                action = "com.dev.app.aghani.chadia.AudioCacheUpdater.broadcast.SAVED";
            }
            catch (IOException e)
            {
                // ERROR
            }
        }
        // echoes KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT and the other request extras
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null)
            result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }
}
