/*
 * Writes the map that AudioCacheService has registered under a file name into the app-private file
 * of that name, on the IntentService worker thread, then broadcasts SAVED or ERROR with that name.
 * onStartCommand puts the service in the foreground for each start request before queueing it. The
 * queued requests then run one after another, and onDestroy leaves the foreground once the service
 * stops. createNotification is also used by AudioCacheUpdater, so both services post on the same
 * channel.
 */
package com.dev.app.aghani.chadia;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that private file. Started
 * with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{

    private static final String EXTRA_FILENAME = "com.dev.app.aghani.chadia.extra.FILENAME";
    private static final int NOTIFICATION_ID = 7301;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Small notification on channel "audio_cache" for the cache services' startForeground. The
     * channel is created when missing (API 26+).
     */
    static Notification createNotification(Context context)
    {
        // NotificationChannel and its manager methods exist only from API 26. On older versions
        // NotificationCompat ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is missing, so the call is a no-op on every
            // later start.
            if (manager.getNotificationChannel("audio_cache") == null)
                manager.createNotificationChannel(new NotificationChannel("audio_cache", context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing and without a timestamp, with the system download icon standing in for the cache
        // work.
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).setCategory(NotificationCompat.CATEGORY_SERVICE).setOngoing(true).setShowWhen(false).build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // on the main thread, for every start request
        startForeground(NOTIFICATION_ID, createNotification(this));
        // The superclass queues the intent for the worker thread. Without this call onHandleIntent
        // would never run.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR also when nothing is registered under the name
        String action = "com.dev.app.aghani.chadia.AudioCacheSaver.broadcast.ERROR";
        if (map != null)
        {
            try
            {
                // save holds the map's lock while writing, so changes from other threads wait
                // until the file is complete.
                map.save(this, filename);
                action = "com.dev.app.aghani.chadia.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                // ERROR
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy()
    {
        // true also removes the notification posted by onStartCommand.
        stopForeground(true);
        super.onDestroy();
    }
}
