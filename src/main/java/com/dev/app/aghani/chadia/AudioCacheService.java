/*
 * Keeps an in-memory map of cached audio entries (an AudioCacheMap) for the active cache file and
 * drives helper services that download audio, load, save and update cache files. Four inner
 * receivers, registered in onCreate, turn the helpers' local broadcasts into changes to cacheMap,
 * pendingUrls, activeDownloads and the loading and saving filenames, then rebroadcast them as
 * AudioCache events. A static registry keyed by cache filename holds AudioCacheMap instances, and
 * a map is registered under a file's name before the saver is started with only that name.
 * Downloads keep the service in the foreground with a progress notification. activeDownloads
 * counts open requests, and once it falls to zero releaseDownloadSlot drops the notification and
 * saves the cache if lastChangeTime is later than lastSaveTime.
 */
package com.dev.app.aghani.chadia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound through LocalBinder and also started with action intents. Both routes reach the same
 * cacheMap, and these methods just fall back to a default value when cacheMap is null.
 */
public class AudioCacheService extends Service
    implements AudioCacheApi
{

    /**
     * Static and shared by every instance. It is created on first registerCache and keyed by cache
     * filename, so a map outlives a service instance that is destroyed.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Number of download requests still holding the foreground notification; releaseDownloadSlot
     * never lets it go below zero.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set on every forwarded status change and after a load or merge; hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheMap.DeleteListener deleteListener;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file a load was started for, or "" when none; loadFile will not start a
     * second load of the same name while it is set.
     */
    private String loadingFile;
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    private long lastSaveTime;
    /**
     * Keys of downloads this service is tracking, or null when there are none; every removal that
     * empties the set puts it back to null.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the cache file being saved, or ""; startSaving skips a name that equals it, and the
     * saver receiver clears it when a save ends.
     */
    private String savingFile;
    /**
     * Name of the active cache file; "" until selectCache or a load sets it, and the downloader,
     * updater and loader intents carry it.
     */
    private String currentFile;
    LocalBroadcastManager broadcastManager;
    AudioCacheMap cacheMap;
    /**
     * When non-empty at the end of a save, this file is loaded next and the field is cleared.
     */
    private String pendingFile;
    /**
     * Extra listener, called after the STATUS_CHANGE broadcast whenever it is non-null.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Attached to every map that becomes active, so status changes reach local broadcasts and the
     * change clock.
     */
    private AudioCacheApi.StatusListener statusForwarder;

    /**
     * Fields are set up here rather than in onCreate, so cacheMap already exists and onCreate only
     * replaces it when it is null or the shared default.
     */
    public AudioCacheService()
    {
        currentFile = "";
        pendingFile = "";
        // Reports the map's delete results: DELETED with key and path on success, otherwise an
        // ERROR whose message names the path that could not be removed.
        deleteListener = new AudioCacheMap.DeleteListener() {

            @Override
            public final void onDeleted(String key, String path, boolean success)
            {
                if (success)
                {
                    broadcastDeleted(key, path);
                    return;
                } else
                {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, new Object[] {
                        path
                    }));
                    return;
                }
            }

        };
        // This first map has deleteListener but no statusListener until onCreate attaches
        // statusForwarder.
        cacheMap = new AudioCacheMap(deleteListener);
        // Bridges map status changes to a STATUS_CHANGE broadcast carrying the state's enum name
        // and the file URL.
        statusForwarder = new AudioCacheApi.StatusListener() {

            @Override
            public final void onStatusChanged(String fileURL, CacheItem.CacheState status)
            {
                // Stamping the time before broadcasting makes hasUnsavedChanges true until a later
                // SAVED for the current file moves lastSaveTime past it.
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.dev.app.aghani.chadia.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dev.app.aghani.chadia.extra.STATUS", status.name());
                intent.putExtra("com.dev.app.aghani.chadia.extra.FILE", fileURL);
                broadcastManager.sendBroadcast(intent);
                if (statusListener != null)
                    statusListener.onStatusChanged(fileURL, status);
            }

        };
    }

    /**
     * A null cache removes the entry instead of storing it, because ConcurrentHashMap rejects null
     * values; a null or empty filename leaves the registry untouched.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null)
            {
                if (cache != null)
                {
                    caches.put(filename, cache);
                    return;
                } else
                {
                    caches.remove(filename);
                    return;
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when nothing was ever registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0)
        {
            map = null;
            if (caches != null)
                map = (AudioCacheMap)caches.get(filename);
        }
        return map;
    }

    /**
     * Starts a save of the active map under currentFile only if something changed since the last
     * completed save.
     */
    private void flushCache()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is gone, so
     * mergeAndDelete stops asking the loader for it.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
            if (prefs != null)
            {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // For filename "old.cache" the stored key is "notfound_old.cache" with value
                    // true; apply() writes it asynchronously.
                    editor.putBoolean((new StringBuilder()).append("notfound_").append(filename).toString(), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The map is
     * registered under the name first, because the saver intent carries only the filename.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.dev.app.aghani.chadia.extra.FILENAME", filename);
            savingFile = filename;
            // savingFile is set before the start, so a second call for the same name is ignored
            // until the saver reports SAVED, CANCELLED or ERROR.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If the registry has no map for the name, a fresh empty map becomes active at once and a load
     * is started. The loaded data arrives later through the LOADED broadcast.
     */
    private void switchCache(String filename, boolean mergeFromExistingActiveCache)
    {
        AudioCacheMap map = getCache(filename);
        if (map == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusForwarder;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else
        {
            // A registered map may still carry another instance's listeners, so this service's
            // listeners are attached before it becomes active.
            map.deleteListener = deleteListener;
            map.statusListener = statusForwarder;
            // When merging is requested, the map being left is merged into the registered one;
            // nothing is merged when both are the same object.
            if (mergeFromExistingActiveCache && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service.
     */
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    /**
     * Prepares the notification channel, makes sure the active map reports status changes, and
     * registers the four local receivers. Each receiver is created only when its field is null, so
     * repeated setup never registers one twice.
     */
    public void onCreate()
    {
        super.onCreate();
        NetworkUtils.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        notificationManager = (NotificationManager)getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26)
        {
            // Channel id "audio_cache" must match the id used in getNotificationBuilder.
            // Importance 2 is IMPORTANCE_LOW, which shows the download progress without sound.
            NotificationChannel notificationchannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), 2);
            notificationchannel.setLockscreenVisibility(-1);
            notificationchannel.setShowBadge(false);
            notificationchannel.enableLights(false);
            notificationchannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationchannel);
        }
        // The shared default map is never used as the active map; a private one replaces it so
        // this service's listeners are not attached to shared state.
        if (cacheMap == null || cacheMap == AudioCacheMap.defaultCache)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusForwarder;
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.dev.app.aghani.chadia.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dev.app.aghani.chadia.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dev.app.aghani.chadia.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dev.app.aghani.chadia.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dev.app.aghani.chadia.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.dev.app.aghani.chadia.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dev.app.aghani.chadia.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dev.app.aghani.chadia.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A new receiver means no save is being tracked yet, so the saving guard starts
                // empty.
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.dev.app.aghani.chadia.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dev.app.aghani.chadia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dev.app.aghani.chadia.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dev.app.aghani.chadia.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Same for loads: an empty guard lets the next loadFile start.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            // Handles results for downloads that finished for a cache file other than the active
            // one.
            IntentFilter intentfilter = new IntentFilter("com.dev.app.aghani.chadia.AudioCacheUpdater.broadcast.SAVED");
            intentfilter.addAction("com.dev.app.aghani.chadia.AudioCacheUpdater.broadcast.CANCELLED");
            intentfilter.addAction("com.dev.app.aghani.chadia.AudioCacheUpdater.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentfilter);
        }
    }

    /**
     * Receivers are unregistered before flushCache, so a save started here will not have its SAVED
     * broadcast handled by this instance.
     */
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        flushCache();
        // The map may stay in the static registry after destroy, so its listeners are cleared to
        // stop it calling back into this service.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action name. START only brings the service up, SET_ITEM and unknown
     * actions are ignored, and a null action string would throw on the first equals.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (!action.equals("com.dev.app.aghani.chadia.AudioCache.action.START"))
        {
            if (action.equals("com.dev.app.aghani.chadia.AudioCache.action.SAVE_CACHE"))
            {
                String filename = intent.getStringExtra("com.dev.app.aghani.chadia.extra.FILENAME");
                // A save or load intent without FILENAME applies to the active cache file.
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
                // With ONLY_IF_CHANGED set, the save happens only if hasUnsavedChanges is true;
                // without it the save always starts.
                if (!intent.getBooleanExtra("com.dev.app.aghani.chadia.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                    saveCache(filename);
            } else
            if (action.equals("com.dev.app.aghani.chadia.AudioCache.action.LOAD_CACHE"))
            {
                String filename = intent.getStringExtra("com.dev.app.aghani.chadia.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
                loadFile(filename);
            } else
            if (!action.equals("com.dev.app.aghani.chadia.AudioCache.action.SET_ITEM"))
            {
                if (action.equals("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD"))
                {
                    startDownload(intent.getStringExtra("com.dev.app.aghani.chadia.extra.FROM_URI"), intent.getBooleanExtra("com.dev.app.aghani.chadia.extra.OVERWRITE", false), intent.getBooleanExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", false), (PendingIntent)intent.getParcelableExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT"));
                } else
                if (action.equals("com.dev.app.aghani.chadia.AudioCache.action.DELETE"))
                {
                    deleteCachedFile(intent.getStringExtra("com.dev.app.aghani.chadia.extra.FROM_URI"));
                }
            }
        }
        // 2 is START_NOT_STICKY: the system does not restart the service after killing it.
        return 2;
    }

    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * Falls back to CacheItem.empty() when there is no active map.
     */
    public final CacheItem getCacheItem(String key)
    {
        CacheItem cacheitem;
        if (cacheMap != null)
            cacheitem = cacheMap.getItem(key);
        else
            cacheitem = CacheItem.empty();
        return cacheitem;
    }

    /**
     * Returns "" when there is no active map.
     */
    public final String getCachePath(String key)
    {
        String path = "";
        if (cacheMap != null)
            path = cacheMap.getPath(key);
        return path;
    }

    public final boolean hasItem(String key)
    {
        boolean contained = false;
        if (cacheMap != null)
            contained = cacheMap.contains(key);
        return contained;
    }

    public final boolean isDownloaded(String key)
    {
        boolean downloaded = false;
        if (cacheMap != null)
            downloaded = cacheMap.isDownloaded(key);
        return downloaded;
    }

    /**
     * Plain download request: no overwrite, no autoplay, no callback intent.
     */
    public final boolean queueDownload(String key)
    {
        return startDownload(key, false, false, null);
    }

    /**
     * Only entries in QUEUED or DOWNLOADING get a CANCEL request. The slot is released later, when
     * the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String key)
    {
        if (cacheMap != null && key != null && key.length() > 0)
        {
            CacheItem.CacheState cachestate = cacheMap.getState(key);
            if (cachestate == CacheItem.CacheState.QUEUED || cachestate == CacheItem.CacheState.DOWNLOADING)
            {
                // The timestamp and cache filename let the downloader match the cancel with the
                // request it refers to.
                Intent intent = new Intent("com.dev.app.aghani.chadia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", key);
                intent.putExtra("com.dev.app.aghani.chadia.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dev.app.aghani.chadia.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the key is already tracked, already cached with its file present, or
     * handed to the downloader. Returns false for an empty key, no active map, or no network.
     * Example: two calls with different keys take activeDownloads to 2; the first DOWNLOADED
     * releases to 1 and the notification stays, and the second releases to 0, saves any changes
     * and leaves the foreground.
     */
    public final boolean startDownload(String key, boolean overwriteExisting, boolean autoplay, PendingIntent pendingIntent)
    {
        // A tracked key returns before the counter, so a repeated request for the same URL does
        // not open a second slot.
        if (isQueued(key))
            return true;
        // The shared builder's text is reset, because PROGRESS broadcasts leave the last file name
        // in it.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Each request that passes the queue check counts once. Terminal downloader and updater
        // broadcasts, or a return below without a download, take the count back, clamped at zero.
        // The foreground notification goes away when the count reaches zero.
        activeDownloads = 1 + activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && key != null && key.length() > 0)
        {
            // A downloaded entry whose file is missing on disk is not treated as cached; it falls
            // through and is downloaded again.
            if (!overwriteExisting && cacheMap.isDownloaded(key))
            {
                String existingPath = cacheMap.getPath(key);
                if ((new File(existingPath)).exists())
                {
                    // The entry goes back to READY and ALREADY_IN_CACHE reports the existing path,
                    // then the slot taken above is given back.
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                    Intent cached = new Intent();
                    cached.setAction("com.dev.app.aghani.chadia.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cached.addCategory("android.intent.category.DEFAULT");
                    cached.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", key);
                    cached.putExtra("com.dev.app.aghani.chadia.extra.TO_PATH", existingPath);
                    broadcastManager.sendBroadcast(cached);
                    releaseDownloadSlot();
                    return true;
                }
            }
            if (NetworkUtils.isNetworkAvailable())
            {
                // Without network the entry is left unchanged and the method ends at
                // releaseDownloadSlot, returning false.
                cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // The download goes to a temporary path that is stored on the entry first, so
                // TO_PATH in the intent is the same path the map now holds.
                String tempPath = cacheMap.createTempPath(key);
                cacheMap.setPath(key, tempPath);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", key);
                download.putExtra("com.dev.app.aghani.chadia.extra.TO_PATH", cacheMap.getPath(key));
                download.putExtra("com.dev.app.aghani.chadia.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", autoplay);
                download.putExtra("com.dev.app.aghani.chadia.extra.AUDIO_CACHE_FILENAME", currentFile);
                download.putExtra("com.dev.app.aghani.chadia.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    download.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT", pendingIntent);
                // OVERWRITE is always false here because the overwrite choice was already made by
                // the cached-file check above.
                download.putExtra("com.dev.app.aghani.chadia.extra.OVERWRITE", false);
                // Asking the downloader to reject text/html keeps an error page from being stored
                // as audio.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                download.putStringArrayListExtra("com.dev.app.aghani.chadia.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(download);
                // Tracking the key makes later calls return early and lets the terminal broadcast
                // for this key release the slot.
                trackQueued(key);
                return true;
            }
        }
        // Reached for an empty key, a null map, or no network; the slot taken above is returned.
        releaseDownloadSlot();
        return false;
    }

    /**
     * Asks the loader to read another cache file so it can be folded into the active map and then
     * deleted. Files marked not found and the active file itself are skipped. A null filename
     * would throw on length().
     */
    public final void mergeAndDelete(String filename)
    {
        if (filename.length() <= 0)
            return;
        boolean fileNotFoundMarker = false;
        if (filename.length() > 0)
        {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", 0);
            if (prefs != null)
                fileNotFoundMarker = prefs.getBoolean((new StringBuilder()).append("notfound_").append(filename).toString(), false);
        }
        if (fileNotFoundMarker || filename.equals(currentFile))
        {
            return;
        } else
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dev.app.aghani.chadia.extra.FILENAME", filename);
            // MERGE_AND_DELETE makes AudioCacheLoaderReceiver merge and delete instead of
            // switching caches when LOADED arrives.
            intent.putExtra("com.dev.app.aghani.chadia.extra.MERGE_AND_DELETE", true);
            startService(intent);
            return;
        }
    }

    public final void setItemFlag(String key, boolean flag)
    {
        if (cacheMap != null)
            cacheMap.setFlag(key, flag);
    }

    public final void setItemState(String key, CacheItem.CacheState state)
    {
        if (cacheMap != null)
            cacheMap.setState(key, state);
    }

    public final void setItemProgress(String key, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    /**
     * Makes the named cache file active. An empty name does nothing, and selecting the active file
     * again is a no-op.
     */
    public final void selectCache(String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(currentFile))
                    return;
                // On the first selection, with no currentFile, the entries gathered so far are
                // merged into the selected file's map rather than dropped.
                if (currentFile == null || currentFile.length() <= 0)
                {
                    switchCache(filename, true);
                    return;
                }
                // keep the previous cache registered and persist it before switching
                registerCache(currentFile, cacheMap);
                saveCache(currentFile);
            }
            // Also reached when cacheMap is null, in which case nothing is saved or merged.
            switchCache(filename, false);
        }
    }

    /**
     * Built once and reused, so each setContentText or setProgress call changes the content for
     * all later notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    // true when the cache changed after the last successful save
    private boolean hasUnsavedChanges()
    {
        // Both times start at 0, so a new service reports no changes until a status change or load
        // stamps lastChangeTime.
        boolean unsaved = false;
        if (lastChangeTime > lastSaveTime)
            unsaved = true;
        return unsaved;
    }

    private void saveCache(String filename)
    {
        startSaving(filename, cacheMap);
    }

    /**
     * Null-safe: with no tracked set or a null key the answer is false.
     */
    final boolean isQueued(String key)
    {
        boolean queued = false;
        if (pendingUrls != null && key != null)
            queued = pendingUrls.contains(key);
        return queued;
    }

    /**
     * ArraySet ignores duplicates, so tracking a key twice leaves one entry and one later removal
     * clears it.
     */
    private void trackQueued(String key)
    {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(key);
    }

    /**
     * Counts one request down. The last one to finish saves the cache if it changed, and
     * stopForeground(true) also removes the download notification.
     */
    private void releaseDownloadSlot()
    {
        activeDownloads = -1 + activeDownloads;
        if (activeDownloads <= 0)
        {
            // Clamping absorbs releases that were never counted, such as downloads tracked from a
            // DOWNLOADING broadcast: 0 - 1 gives -1, which is reset to 0.
            activeDownloads = 0;
            flushCache();
            stopForeground(true);
        }
    }

    /**
     * The URL is sent under the FILENAME extra.
     */
    final void broadcastCancelled(String fileURL)
    {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.aghani.chadia.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dev.app.aghani.chadia.extra.FILENAME", fileURL);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.aghani.chadia.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", fromURI);
        intent.putExtra("com.dev.app.aghani.chadia.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.aghani.chadia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", fromURI);
        intent.putExtra("com.dev.app.aghani.chadia.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no file or message is available.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.aghani.chadia.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dev.app.aghani.chadia.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.aghani.chadia.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dev.app.aghani.chadia.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dev.app.aghani.chadia.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileURL)
    {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.aghani.chadia.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dev.app.aghani.chadia.extra.FILENAME", fileURL);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader for a file unless the name is empty or a load of that name is already in
     * progress. loadingFile is cleared by the loader receiver when the load for the current file
     * ends.
     */
    final void loadFile(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dev.app.aghani.chadia.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // A pending load that has now been started no longer needs to wait for a save to end.
            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Returns false when there is no map, the key is empty, the network is down, or the entry is
     * not marked downloaded. Otherwise it returns true, even when the stored path is empty and
     * nothing changes.
     */
    public final boolean deleteCachedFile(final String fromURI)
    {
        if (cacheMap == null || fromURI == null || fromURI.length() <= 0 || !NetworkUtils.isNetworkAvailable() || !cacheMap.isDownloaded(fromURI))
            return false;
        final String path = cacheMap.getPath(fromURI);
        if (path != null && path.length() > 0)
        {
            File file = new File(path);
            if (file.exists())
            {
                // The file is removed off the calling thread. Only after success are the entry's
                // flag cleared and its state set to READY, so a failed delete leaves the entry
                // marked downloaded.
                FileRemoverTask removerTask = new FileRemoverTask(new FileRemoverTask.RemoveCallback() {

                    @Override
                    public final void onRemoved(boolean success)
                    {
                        if (success)
                        {
                            cacheMap.setFlag(fromURI, false);
                            cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                            broadcastDeleted(fromURI, path);
                            return;
                        } else
                        {
                            broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, new Object[] {
                                path
                            }));
                            return;
                        }
                    }

                });
                removerTask.execute(new String[] {
                    path
                });
                return true;
            }
            // The file is already gone from disk, so the entry is reset right away and no DELETED
            // broadcast is sent.
            cacheMap.setFlag(fromURI, false);
            cacheMap.setState(fromURI, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Applies FileDownloader broadcasts to the active map. A broadcast counts for this map when it
     * names the active cache file or a key the map already holds; other broadcasts are ignored,
     * apart from the hand-off in DOWNLOADED.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.dev.app.aghani.chadia.extra.AUDIO_CACHE_FILENAME");
            // whether the download belongs to the currently active cache file
            boolean isCurrent;
            // Downloads started for another cache file carry that file's name and fail this test.
            if (cacheFilename != null && cacheFilename.equals(currentFile))
                isCurrent = true;
            else
                isCurrent = false;
            // This branch does not return; control falls through the later checks, none of which
            // match this action.
            if ("com.dev.app.aghani.chadia.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dev.app.aghani.chadia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.dev.app.aghani.chadia.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Keys started elsewhere become tracked here, without a matching increment of
                    // activeDownloads.
                    trackQueued(fromUri);
                    Intent downloading = new Intent();
                    downloading.setAction("com.dev.app.aghani.chadia.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory("android.intent.category.DEFAULT");
                    downloading.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", fromUri);
                    downloading.putExtra("com.dev.app.aghani.chadia.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloading);
                }
            }
            if ("com.dev.app.aghani.chadia.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dev.app.aghani.chadia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // The active map is updated first; a download for another cache file whose key
                    // is also in this map takes both this path and the updater hand-off below.
                    if (isCurrent || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.dev.app.aghani.chadia.extra.TO_PATH");
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent travels with the download request, and a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingintent = (PendingIntent)intent.getParcelableExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT");
                            if (pendingintent != null)
                                try
                                {
                                    pendingintent.send();
                                }
                                catch (android.app.PendingIntent.CanceledException ignored) { }
                        }
                        // Read before the key is removed from pendingUrls, because afterwards
                        // isQueued would always be false and the slot would never be released.
                        boolean finished = isCurrent || isQueued(fromUri);
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (finished)
                        {
                            releaseDownloadSlot();
                        }
                    }
                    // Passing the whole downloader intent plus key, path and cache filename lets
                    // AudioCacheUpdater record the download in that other cache file. Its SAVED,
                    // CANCELLED or ERROR broadcast then settles the slot.
                    if (!isCurrent)
                    {
                        // the download belongs to another cache file; let the updater record it there
                        String toPath = intent.getStringExtra("com.dev.app.aghani.chadia.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
                        {
                            Intent updaterIntent = new Intent("com.dev.app.aghani.chadia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.dev.app.aghani.chadia.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.dev.app.aghani.chadia.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dev.app.aghani.chadia.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // Shows progress in the download notification only; the entry's state and the counters
            // are not changed.
            if ("com.dev.app.aghani.chadia.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dev.app.aghani.chadia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri)))
                {
                    long progressBytes = intent.getLongExtra("com.dev.app.aghani.chadia.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.dev.app.aghani.chadia.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.dev.app.aghani.chadia.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null)
                    {
                        // The file name is the part after the last '/', or after the last '\' when
                        // there is no '/'. Example: "/data/cache/song.tmp" shows "song.tmp", and a
                        // path with neither separator is shown whole.
                        int separatorIndex = toPath.lastIndexOf('/');
                        if (separatorIndex < 0)
                            separatorIndex = toPath.lastIndexOf('\\');
                        fileName = toPath;
                        if (separatorIndex >= 0)
                            fileName = toPath.substring(separatorIndex + 1);
                    }
                    // Byte counts are cast to int for setProgress, and missing extras default to
                    // 0.
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.dev.app.aghani.chadia.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dev.app.aghani.chadia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri)))
                {
                    // The entry is marked CANCELLED in every case, but the slot is released only
                    // when the download belongs to the active file or its key is tracked.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isQueued(fromUri))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        releaseDownloadSlot();
                    }
                }
                return;
            }
            if ("com.dev.app.aghani.chadia.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dev.app.aghani.chadia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri)))
                {
                    // The downloader's message is forwarded as the FILE extra of an ERROR
                    // broadcast; without a message, an ERROR with an empty FILE is sent instead.
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.dev.app.aghani.chadia.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent error = new Intent();
                        error.setAction("com.dev.app.aghani.chadia.AudioCache.broadcast.ERROR");
                        error.addCategory("android.intent.category.DEFAULT");
                        error.putExtra("com.dev.app.aghani.chadia.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(error);
                    } else
                    {
                        broadcastError();
                    }
                    // Same release rule as for CANCELLED: the key leaves the tracked set and one
                    // slot is given back.
                    if (isCurrent || isQueued(fromUri))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        releaseDownloadSlot();
                    }
                }
            }
        }

        public FileDownloaderReceiver()
        {
        }
    }

    /**
     * Handles AudioCacheLoader results both for plain loads started by loadFile and for merge
     * requests started by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dev.app.aghani.chadia.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.dev.app.aghani.chadia.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.aghani.chadia.extra.MERGE_AND_DELETE", false);
                    // Merge path: the loaded map receives the active entries, becomes the active
                    // map under currentFile, and its own file is deleted and marked not found.
                    if (mergeAndDelete)
                    {
                        // merge the loaded cache into the active one, then delete its file
                        boolean merged = false;
                        // The active file is never merged into itself or deleted, and a name with
                        // no registered map is skipped.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
                        {
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null)
                            {
                                if (loadedCache != null)
                                {
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = statusForwarder;
                                    // The loaded map takes in the active entries before it
                                    // replaces the active map, so entries from both files survive.
                                    if (loadedCache != cacheMap && cacheMap != null)
                                        loadedCache.mergeFrom(cacheMap);
                                    cacheMap = loadedCache;
                                    // When currentFile is "", registerCache ignores the call and
                                    // the merged map stays unregistered.
                                    registerCache(currentFile, cacheMap);
                                }
                                // The merged file lives in the app's private files directory and
                                // is deleted without waiting for the result.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileRemoverTask removerTask = new FileRemoverTask(new FileRemoverTask.RemoveCallback() {

                                        @Override
                                        public final void onRemoved(boolean success)
                                        {
                                        }

                                    });
                                    removerTask.execute(new String[] {
                                        path
                                    });
                                }
                                // Once marked and removed from the registry, the file cannot be
                                // merged again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null)
                                    caches.remove(filename);
                                merged = true;
                            }
                        }
                        if (merged)
                        {
                            // Stamping the change time makes the next flush save the merged map
                            // under the active file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else
                    if (filename.equals(currentFile))
                    {
                        // switchCache picks up the map registered under this name, merging the
                        // previous active entries into it, and creates and loads a fresh map only
                        // if none is registered.
                        switchCache(filename, true);
                        if (filename.equals(pendingFile))
                            pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                        return;
                    }
                }
                return;
            }
            if ("com.dev.app.aghani.chadia.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.dev.app.aghani.chadia.extra.FILENAME");
                // Only the load in progress is reported and cleared; a cancel for another file is
                // ignored.
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                    return;
                }
            } else
            if ("com.dev.app.aghani.chadia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.dev.app.aghani.chadia.extra.FILENAME");
                // For a merge request a missing file is only marked not found, so mergeAndDelete
                // will not ask for it again.
                if (intent.getBooleanExtra("com.dev.app.aghani.chadia.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                } else
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                    return;
                }
            } else
            if ("com.dev.app.aghani.chadia.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.dev.app.aghani.chadia.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.aghani.chadia.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are not reported; a failed plain load sends a generic
                // ERROR and frees the loading guard.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                    return;
                }
            }
        }

        public AudioCacheLoaderReceiver()
        {
        }
    }

    /**
     * Settles saves started by startSaving. Every outcome for the file being saved clears
     * savingFile and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dev.app.aghani.chadia.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.dev.app.aghani.chadia.extra.FILENAME");
                // Broadcasts for a file other than savingFile are ignored, so a late result cannot
                // clear the guard of a newer save.
                if (filename != null && filename.equals(savingFile))
                {
                    // hasUnsavedChanges stays false until the next status change or load stamps a
                    // later lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.dev.app.aghani.chadia.AudioCache.broadcast.SAVED");
                    saved.addCategory("android.intent.category.DEFAULT");
                    saved.putExtra("com.dev.app.aghani.chadia.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else
            {
                if ("com.dev.app.aghani.chadia.AudioCacheSaver.broadcast.CANCELLED".equals(action))
                {
                    String filename = intent.getStringExtra("com.dev.app.aghani.chadia.extra.FILENAME");
                    if (filename != null && filename.equals(savingFile))
                    {
                        // A cancelled save leaves lastSaveTime unchanged, so the changes still
                        // count as unsaved.
                        broadcastCancelled(filename);
                        savingFile = "";
                        if (pendingFile != null && pendingFile.length() > 0)
                        {
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                } else
                if ("com.dev.app.aghani.chadia.AudioCacheSaver.broadcast.ERROR".equals(action))
                {
                    String filename = intent.getStringExtra("com.dev.app.aghani.chadia.extra.FILENAME");
                    if (filename != null && filename.equals(savingFile))
                    {
                        // Same as a cancelled save, except that a generic ERROR broadcast is sent.
                        broadcastError();
                        savingFile = "";
                        if (pendingFile != null && pendingFile.length() > 0)
                        {
                            loadFile(pendingFile);
                            pendingFile = "";
                            return;
                        }
                    }
                }
            }
        }

        public AudioCacheSaverReceiver()
        {
        }
    }

    /**
     * Settles downloads handed to AudioCacheUpdater for other cache files; the slot is released
     * only for keys this service still tracks.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dev.app.aghani.chadia.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.dev.app.aghani.chadia.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.dev.app.aghani.chadia.extra.PATH");
                    // The autoplay request is honoured here because the hand-off copied the
                    // download's extras into the updater intent.
                    if (intent.getBooleanExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingintent = (PendingIntent)intent.getParcelableExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT");
                        if (pendingintent != null)
                            try
                            {
                                pendingintent.send();
                            }
                            catch (android.app.PendingIntent.CanceledException ignored) { }
                    }
                    // DOWNLOADED is broadcast either way; only a tracked key also leaves the set
                    // and gives back a slot.
                    if (isQueued(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        releaseDownloadSlot();
                    } else
                    {
                        broadcastDownloaded(key, path);
                        return;
                    }
                }
            } else
            {
                if ("com.dev.app.aghani.chadia.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
                {
                    String key = intent.getStringExtra("com.dev.app.aghani.chadia.extra.KEY");
                    // An untracked key has no slot to release, so nothing happens for it.
                    if (key != null && key.length() > 0 && isQueued(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        releaseDownloadSlot();
                    }
                } else
                if ("com.dev.app.aghani.chadia.AudioCacheUpdater.broadcast.ERROR".equals(action))
                {
                    String key = intent.getStringExtra("com.dev.app.aghani.chadia.extra.KEY");
                    // Same rule as CANCELLED: a failed update releases the slot of a tracked key
                    // without broadcasting anything.
                    if (key != null && key.length() > 0 && isQueued(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        releaseDownloadSlot();
                    }
                }
            }
        }

        public AudioCacheUpdaterReceiver()
        {
        }
    }

}
