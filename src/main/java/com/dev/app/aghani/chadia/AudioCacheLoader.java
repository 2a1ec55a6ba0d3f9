/*
 * Turns a start request that names a cache file into a loaded AudioCacheMap registered under that
 * name, then reports the result as one local broadcast. onHandleIntent runs on the IntentService
 * worker thread, one request at a time. The broadcast action is LOADED, FILE_NOT_FOUND or ERROR,
 * and it echoes the request's file name and MERGE_AND_DELETE flag so a receiver can match the
 * result to its request.
 */
package com.dev.app.aghani.chadia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files directory and registers the map with
 * AudioCacheService under the file name before broadcasting LOADED.
 */
public class AudioCacheLoader extends IntentService
{

    private static final String EXTRA_FILENAME = "com.dev.app.aghani.chadia.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dev.app.aghani.chadia.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default. It stays for a null or empty file name and for any IOException
        // other than FileNotFoundException.
        String action = "com.dev.app.aghani.chadia.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0)
        {
            try
            {
                // registerCache runs only after load has returned, so a failed read never
                // registers a partial map.
                AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
                action = "com.dev.app.aghani.chadia.AudioCacheLoader.broadcast.LOADED";
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one or it would never be reached.
                action = "com.dev.app.aghani.chadia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            }
            catch (IOException e)
            {
                // a damaged file: ERROR
            }
        }
        // Every request except a null intent gets an answer, whatever the outcome.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // A request that did not carry the flag is echoed as false.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
