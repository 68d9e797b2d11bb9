/*
 * Keeps per-file maps of downloaded audio items and coordinates the helper services that fill,
 * save and load them: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read whole maps by filename, and AudioCacheUpdater records finished downloads into a map that is
 * not current. Requests arrive as intent actions in onStartCommand or as direct calls through the
 * binder, and most results come back as local broadcasts caught by four inner receivers. Those
 * receivers update item status, the pending-download set and a counter of foreground-notification
 * starts, then re-announce events under AudioCache broadcast actions. State shared across these
 * paths is the current map and its filename, the names of the save and load in flight, change and
 * save timestamps, and a static filename-to-map registry. onCreate must run first, because it sets
 * the broadcast manager, the shared cache directory and the receivers that later calls rely on.
 */
package com.welriro.alaash;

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
 * Exposes the AudioCacheApi operations in two ways: as direct calls for clients bound through
 * onBind, and as intent actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Supplies the first constructor argument for every AudioCacheMap this service creates, so all
     * maps made here share the same value of 1024.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Each call raises activeDownloads by one before going foreground. Every finished, cancelled
     * or failed download the receivers count must lower it again, and stopForeground runs only
     * when the count reaches zero. Because the notification ID is fixed, repeated calls replace
     * one notification instead of stacking new ones.
     */
    private void startForegroundNotification (Notification notification)
    {
        activeDownloads++;
        startForeground (R.id.audio_download_notification, notification);
    }

    // Filename/cache map for easy switching between different maps simultaneously

    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Lazily creates a static, process-wide ConcurrentHashMap that the saver and loader reach by
     * filename, so a map can outlive this service instance. A null or empty filename is ignored,
     * since ConcurrentHashMap rejects null keys. For example, putCacheMap("a", m) stores m under
     * "a", and a later putCacheMap("a", null) removes that entry.
     */
    public static void putCacheMap(String filename, AudioCacheMap acMap)
    {
        if ((filename != null) && (filename.length () > 0)) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<> ();

            if (cacheMaps != null) {
                if (acMap != null) cacheMaps.put (filename, acMap);
                else // A null map is the same as removing the stored map, if any
                    cacheMaps.remove (filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, when no map has been registered yet, or when nothing
     * is stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if ((filename != null) && (filename.length () > 0) && (cacheMaps != null))
            return cacheMaps.get (filename);
        return null;
    }

    // Fields

    private Set<String> pendingDownloads; // Files being downloaded
    /**
     * Counts foreground starts made by download() that have not yet been matched by a completion,
     * cancel or error. The decrement sites clamp it at zero, so a surplus result broadcast cannot
     * drive it negative.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * An empty value means no file has been chosen yet. setCurrentFile treats that case as a
     * switch that merges the items gathered so far, instead of first saving them under a name.
     */
    private String currentFilename = "";
    /**
     * Each holds the name of the save or load now in flight, or "" when none. startSaver and
     * startLoader refuse to start a second job for the same name, and the receivers accept a
     * result only when its filename matches.
     */
    private String savingFilename, loadingFilename;
    /**
     * contentChanged compares these two times. lastChangeTime moves on every item status change
     * and after a load. lastSaveTime moves only when the saver reports SAVED. Both start at zero,
     * so nothing counts as changed until the first status change.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * Records a "notfound_<filename>" flag in the private preferences file named by TAG, so that
     * loadIfNotFound skips that name later. apply() queues the write asynchronously and returns
     * without waiting.
     */
    private static void markNotFound (Context context, String filename)
    {
        if ((filename != null) && (filename.length () > 0)) {
            SharedPreferences prefs = context.getSharedPreferences (TAG, Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit ();

                if (editor != null) {
                    editor.putBoolean ("notfound_" + filename, true);
                    editor.apply (); // Asynchronous write
                }
            }
        }
    }

    /**
     * The intent carries only the filename, so the map is published in cacheMaps under that name
     * before the saver starts. A second request for the name already being saved is dropped until
     * the saver's result broadcast clears savingFilename. An empty name or a null map also skips
     * the save.
     */
    private void startSaver(String filename, AudioCacheMap acMap)
    {
        if ((filename != null) && (filename.length () > 0) && (acMap != null) && !filename.equals (savingFilename)) {
            Intent saveCache = new Intent (this, AudioCacheSaver.class);
            putCacheMap (filename, acMap);
            saveCache.putExtra (EXTRA_FILENAME, filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService (this, saveCache);
        }
    }

    /**
     * Makes the map for filename current. If none is registered, a fresh map is created,
     * registered and then filled by a loader, and copyCurrent has no effect in that case. If a map
     * is registered, it is reattached to this service's listeners and, when copyCurrent is set,
     * the current map's data is merged into it first. In both cases currentFilename ends up equal
     * to filename.
     */
    private void switchCache(String filename, boolean copyCurrent)
    {
        AudioCacheMap acMap = getCacheMap (filename);

        // The fresh map gets cacheListener through its constructor and the status listener by
        // assignment, so the new map reports to this service just like the old one.
        if (acMap == null) { // First time opening cache for this file
            cache = new AudioCacheMap (AudioCacheService.defaultCacheSize (), cacheListener);
            cache.statusListener = cacheStatusListener;
            putCacheMap (filename, cache);
            startLoader (filename); // Opportunistically load remembered cache, if any
        }
        else { // Retrieved cache map for this file
            // A map taken from cacheMaps may have been released by onDestroy or registered
            // elsewhere. Reattaching the listeners here makes its later status changes and
            // deletions reach this instance.
            acMap.listener = cacheListener;
            acMap.statusListener = cacheStatusListener;

            // Merge the current cache's data into the retrieved one

            if (copyCurrent && (cache != null) && (acMap != cache)) acMap.shadowedMergeCache (cache);

            // The previous map is only replaced here. If it was registered in cacheMaps, it stays
            // reachable there under its own name.
            cache = acMap; // Switch to the new cache
        }

        // This is set after the switch, so the names compared with currentFilename by the
        // receivers match the map now in use.
        currentFilename = filename;
    }

    /**
     * Saves only when a status change happened after the last confirmed save, which keeps repeated
     * save points from starting redundant saver jobs.
     */
    private void saveCurrentCache()
    {
        // A save started here that is later cancelled or fails leaves lastSaveTime unchanged, so
        // the next call tries again.
        if (contentChanged()) {
            startSaver (currentFilename, cache);
        }
    }

    /**
     * Tells listeners that download() found the item already on disk. FROM_URI and TO_PATH are the
     * same extras the DOWNLOADED broadcast uses, so a receiver can treat both alike.
     */
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent bintent = new Intent ();
        bintent.setAction (BROADCAST_ALREADY_IN_CACHE);
        bintent.addCategory (Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.welriro.alaash.extra.FROM_URI", uri);
        bintent.putExtra("com.welriro.alaash.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast (bintent);
    }

    /**
     * For example, a change at 1000 ms with the last save at 900 ms gives true. After SAVED
     * arrives at 1200 ms it gives false again, until the next status change.
     */
    private boolean contentChanged()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Attached to every map that becomes current. It stamps lastChangeTime so the next save point
     * sees unsaved work, rebroadcasts the status name with the item key under FILE, and then
     * forwards the change to any outside listener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void statusChanged(String filename, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis ();

            // Broadcast status change

            Intent intent = new Intent ();
            intent.setAction ("com.welriro.alaash.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory (Intent.CATEGORY_DEFAULT);
            intent.putExtra (AudioCacheService.EXTRA_STATUS, status.name ());
            intent.putExtra ("com.welriro.alaash.extra.FILE", filename);
            localBroadcastManager.sendBroadcast (intent);

            // Call externally set status listener, if any

            if (statusListener != null) statusListener.statusChanged (filename, status);
        }
    };

    // Cache map and callbacks

    private AudioCacheMap.CacheMapListener cacheListener = new AudioCacheMap.CacheMapListener() {
        // Reports the outcome of a deletion carried out inside the map. Success becomes a DELETED
        // broadcast, and failure becomes an ERROR broadcast with a localized message naming the
        // path.
        @Override
        public void itemDeleted(String fromUri, String filePath, boolean deleted)
        {
            if (deleted) broadcastDeleted (fromUri, filePath);
            else
                broadcastErrorMessage (fromUri, getString (R.string.unable_to_delete_file,
                                                           filePath));
        }
    };

    /**
     * Java runs field initializers in textual order. cacheListener is declared above this field,
     * so it is already non-null when passed here. The status listener is attached later, in
     * onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap (AudioCacheService.defaultCacheSize (),
                                                     cacheListener);

    /**
     * Optional outside listener that receives every status change after the local broadcast. A
     * null value simply skips forwarding.
     */
    private StatusListener statusListener;

    // Local broadcasts within this application's process

    LocalBroadcastManager localBroadcastManager;

    /**
     * The broadcast manager is set up first because every receiver registration and broadcast
     * helper uses it. The static ConnectionChecker.context and AudioCacheMap.directory are set
     * before any download or path lookup can run. The directory is "audio" under the app's cache
     * dir.
     */
    @Override
    public void onCreate()
    {
        super.onCreate ();
        localBroadcastManager = LocalBroadcastManager.getInstance (this);
        ConnectionChecker.context = getApplicationContext ();
        AudioCacheMap.directory = new File (getCacheDir (), "audio").getPath ();

        // Notification for download service
        downloadNotificationManager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);

        // Create channel to show downloading notifications on API >= 26 devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a lower priority notification channel
            NotificationChannel notificationChannel =
                    new NotificationChannel (AUDIO_DOWNLOAD_CHANNEL_ID,
                                             getString (R.string.audio_manager_notification_channel),
                                             NotificationManager.IMPORTANCE_LOW);
            // The download channel stays quiet: it is hidden on the lock screen and shows no
            // badge, light or vibration, matching its low importance.
            notificationChannel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge (false);
            notificationChannel.enableLights (false);
            notificationChannel.enableVibration (false);
            downloadNotificationManager.createNotificationChannel (notificationChannel);
        }

        // Replace a missing or empty placeholder cache

        if ((cache == null) || (cache == AudioCacheMap.EMPTY_MAP))
            cache = new AudioCacheMap (AudioCacheService.defaultCacheSize (), cacheListener);

        // Assigned here rather than in the field initializer so the map reports status changes
        // only once the service has been created.
        cache.statusListener = cacheStatusListener;

        // Register FileDownloaderReceiver

        if (downloaderReceiver == null) {
            // Each receiver is registered only while its field is null. onDestroy unregisters it
            // and nulls the field, so a later onCreate registers exactly one again.
            IntentFilter filter = new IntentFilter ("com.welriro.alaash.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction ("com.welriro.alaash.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction ("com.welriro.alaash.FileDownloader.broadcast.PROGRESS");
            filter.addAction ("com.welriro.alaash.FileDownloader.broadcast.CANCELLED");
            filter.addAction ("com.welriro.alaash.FileDownloader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver ();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver (downloaderReceiver, filter);
        }

        // Register AudioCacheSaverReceiver

        if (saverReceiver == null) {
            // Besides registering the receiver, this block resets savingFilename, so a save name
            // left over from an earlier lifetime cannot block the next save.
            IntentFilter acsFilter = new IntentFilter ("com.welriro.alaash.AudioCacheSaver.broadcast.SAVED");
            acsFilter.addAction ("com.welriro.alaash.AudioCacheSaver.broadcast.CANCELLED");
            acsFilter.addAction ("com.welriro.alaash.AudioCacheSaver.broadcast.ERROR");
            acsFilter.addCategory (Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver ();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver (saverReceiver, acsFilter);
                savingFilename = ""; // Initialize with empty string instead of null
            }
        }

        // Register AudioCacheLoaderReceiver

        if (loaderReceiver == null) {
            // The FILE_NOT_FOUND action is handled separately from ERROR so that merge loads can
            // record a missing file instead of reporting a failure.
            IntentFilter aclFilter = new IntentFilter ("com.welriro.alaash.AudioCacheLoader.broadcast.LOADED");
            aclFilter.addAction ("com.welriro.alaash.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            aclFilter.addAction ("com.welriro.alaash.AudioCacheLoader.broadcast.CANCELLED");
            aclFilter.addAction ("com.welriro.alaash.AudioCacheLoader.broadcast.ERROR");
            aclFilter.addCategory (Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver ();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver (loaderReceiver, aclFilter);
                loadingFilename = ""; // Initialize with empty string instead of null
            }
        }

        // Register AudioCacheUpdaterReceiver

        if (updaterReceiver == null) {
            // AudioCacheUpdater results use KEY and PATH extras rather than FROM_URI and TO_PATH,
            // so they need their own receiver.
            IntentFilter acuFilter = new IntentFilter ("com.welriro.alaash.AudioCacheUpdater.broadcast.SAVED");
            acuFilter.addAction ("com.welriro.alaash.AudioCacheUpdater.broadcast.CANCELLED");
            acuFilter.addAction ("com.welriro.alaash.AudioCacheUpdater.broadcast.ERROR");
            acuFilter.addCategory (Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver ();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver (updaterReceiver, acuFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no late broadcast changes the cache while it is being
     * released. The save must come before the cache reference is cleared. If a save does start,
     * startSaver registers the map in cacheMaps, so the saver can still reach it after this
     * instance lets it go.
     */
    @Override
    public void onDestroy()
    {
        // Unregister FileDownloaderReceiver
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister AudioCacheSaverReceiver
        if (saverReceiver != null) {
            // savingFilename is cleared before saveCurrentCache below, so an earlier save still in
            // flight under the same name does not block this final save.
            localBroadcastManager.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            savingFilename = ""; // Use empty string instead of null
        }

        // Unregister AudioCacheLoaderReceiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            loadingFilename = ""; // Use empty string instead of null
        }

        // Unregister AudioCacheUpdaterReceiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache asynchronously if it changed

        saveCurrentCache ();

        // Release listeners
        if (cache != null) {
            // The listeners are detached so that a map kept alive through cacheMaps no longer
            // calls back into this destroyed service.
            cache.statusListener = null;
            cache.listener = null;
        }

        cache = null; // De-reference cache for garbage collection
        super.onDestroy ();
    }

    /**
     * Bound clients receive a binder that wraps this instance, which lets them call the public
     * access methods directly.
     */
    @Override
    public IBinder onBind (Intent intent)
    {
        return new CacheBinder <AudioCacheService> (this);
    }

    /**
     * Returning true asks Android to call onRebind, instead of onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind (Intent intent)
    {
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory ();
    }

    @Override
    public void onTaskRemoved (Intent rootIntent)
    {
        super.onTaskRemoved (rootIntent);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Expects a non-null intent with an action. Unknown actions fall through without any
        // effect.
        String action = intent.getAction ();

        if (action.equals (Actions.ACTION_START)) {
            // Nothing to do here
        }
        else if (action.equals (Actions.ACTION_SAVE_CACHE)) {
            // An empty FILENAME extra falls back to the current file. ONLY_IF_CHANGED defaults to
            // false, which makes the save unconditional. startSaver still skips an empty name or
            // one already being saved.
            String filename = intent.getStringExtra (AudioCacheService.EXTRA_FILENAME);
            if (((filename == null) || (filename.length () == 0)) && ((currentFilename != null) && (currentFilename.length () > 0)))
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra (EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || contentChanged ()) {
                saveCache (filename);
            }
        }
        else if (action.equals (Actions.ACTION_LOAD_CACHE)) {
            // The same fallback to the current file applies here. startLoader ignores an empty
            // name or one already loading.
            String filename = intent.getStringExtra (AudioCacheService.EXTRA_FILENAME);
            if (((filename == null) || (filename.length () == 0)) && ((currentFilename != null) && (currentFilename.length () > 0)))
                filename = currentFilename;
            startLoader (filename);
        }
        else if (action.equals (Actions.ACTION_SET_ITEM)) {
            // Nothing to do here
        }
        else if (action.equals (Actions.ACTION_DOWNLOAD)) {
            // The optional AUTOPLAY_INTENT is passed on to the downloader, to be fired once the
            // file has arrived.
            String fromUri = intent.getStringExtra ("com.welriro.alaash.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra (AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra (AudioCacheService.EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra ("com.welriro.alaash.extra.AUTOPLAY_INTENT");
            download (fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals (Actions.ACTION_DELETE)) {
            String fromUri = intent.getStringExtra ("com.welriro.alaash.extra.FROM_URI");
            // The boolean result of the deletion is dropped here. Callers learn the outcome only
            // through the DELETED or ERROR broadcasts.
            deleteFromCache (fromUri);
        }

        // Service will not be restarted if killed
        return START_NOT_STICKY;
    }

    // Access methods

    public final void setProgress (String fromUri, int progress)
    {
        // This group of setters forwards to the current map. After onDestroy has cleared the cache
        // they do nothing.
        if (cache != null) cache.setProgress (fromUri, progress);
    }

    /**
     * Updates progress and status in one call on the current map, so only one status notification
     * is triggered instead of two separate updates.
     */
    public final void setProgress (String fromUri, int progress, CacheItem.Status status)
    {
        if (cache != null) cache.setProgress (fromUri, progress, status);
    }

    public final void setStatus (String fromUri, CacheItem.Status status)
    {
        if (cache != null) cache.setStatus (fromUri, status);
    }

    public final void setFlag (String fromUri, boolean flag)
    {
        if (cache != null) cache.setFlag (fromUri, flag);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or
     * handed to FileDownloader. It returns false for a null or empty URI, a destroyed service, or
     * no connectivity, and in those cases no status changes.
     */
    public final boolean download (String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // This check comes before the argument checks. isPending treats null as not pending, so a
        // repeated request for a running download returns at once without a second foreground
        // start.
        if (isPending (fromUri)) return true;

        if ((cache != null) && (fromUri != null) && (fromUri.length () > 0)) {
            // When overwrite is set, the cache lookup is skipped and the file is fetched again
            // even if it exists. A cached entry whose file has vanished also falls through to a
            // new download.
            if (!overwrite && cache.isCached (fromUri)) {
                String path = cache.getFilePath (fromUri);
                if (new File (path).exists ()) {
                    cache.setStatus (fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache (fromUri, path);
                    return true;
                }
            }

            if (ConnectionChecker.isConnected ()) {
                // Going foreground raises activeDownloads. The text starts empty until the first
                // PROGRESS broadcast fills in a file name.
                startForegroundNotification (getNotificationBuilder ().setContentText ("").build ());
                cache.setStatus (fromUri, CacheItem.Status.QUEUED);
                // The directory is created before the target path is derived and handed to the
                // downloader, so the downloader has a place to write.
                new File (cache.getDirectory ()).mkdirs ();
                // The generated file name is stored on the item first, so the TO_PATH extra below
                // resolves to that new name.
                String fileName = cache.generateFileName (fromUri);
                cache.setFileName (fromUri, fileName);

                Intent downloadIntent = new Intent (this, FileDownloader.class);
                downloadIntent.putExtra ("com.welriro.alaash.extra.FROM_URI", fromUri);
                downloadIntent.putExtra ("com.welriro.alaash.extra.TO_PATH", cache.getFilePath (fromUri));
                downloadIntent.putExtra ("com.welriro.alaash.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra (EXTRA_AUTOPLAY, autoplay);
                // Records which cache file was current when the download began.
                // FileDownloaderReceiver compares this with currentFilename to route the result,
                // even if the user has switched files meanwhile.
                downloadIntent.putExtra ("com.welriro.alaash.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra ("com.welriro.alaash.extra.TIMESTAMP", System.currentTimeMillis ());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra ("com.welriro.alaash.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument affects only the cache check above. The downloader itself
                // is always told not to overwrite.
                downloadIntent.putExtra (EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<> ();
                unacceptable.add ("text/html");
                downloadIntent.putStringArrayListExtra ("com.welriro.alaash.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService (downloadIntent);
                // The URI is marked pending only after the service start is issued, and the check
                // at the top of this method relies on that mark.
                addPendingDownload (fromUri);
                return true;
            }
        }

        return false;
    }

    public final boolean downloadFile(String fromUri)
    {
        // Same as a plain download: no overwrite, no autoplay, no play intent.
        return download (fromUri, false, false, null);
    }

    public final void cancelDownload (String fromUri)
    {
        if ((cache != null) && (fromUri != null) && (fromUri.length () > 0)) {
            CacheItem.Status status = cache.getStatus (fromUri);
            // Only queued or active downloads get a CANCEL intent. The pending set and the counter
            // are cleaned up later, when the downloader's CANCELLED broadcast arrives.
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent cancelIntent = new Intent ("com.welriro.alaash.FileDownloader.action.CANCEL", null,
                        getApplicationContext (), FileDownloader.class);
                cancelIntent.putExtra ("com.welriro.alaash.extra.FROM_URI", fromUri);
                cancelIntent.putExtra ("com.welriro.alaash.extra.TIMESTAMP", System.currentTimeMillis ());
                cancelIntent.putExtra ("com.welriro.alaash.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService (cancelIntent);
            }
        }
    }

    public final boolean containsItem (String fromUri)
    {
        // Reports false once onDestroy has cleared the cache, rather than throwing.
        return (cache != null) && cache.contains (fromUri);
    }

    public final boolean isCached (String fromUri)
    {
        return (cache != null) && cache.isCached (fromUri);
    }

    /**
     * A destroyed service returns CacheItem.empty() instead of null, so callers can read the
     * result without a null check.
     */
    public final CacheItem getCacheItem (String fromUri)
    {
        if (cache != null) return cache.getItem (fromUri);
        else return CacheItem.empty ();
    }

    public final boolean deleteFromCache (String fromUri)
    {
        // Requires the same connectivity check as download, plus a cached item. It returns true as
        // soon as the request is accepted, even though the file removal runs later on a
        // FileDeleter.
        if ((cache != null) && ((fromUri != null) && (fromUri.length () > 0)) &&
                ConnectionChecker.isConnected () && cache.isCached (fromUri)) {
            final String path = cache.getFilePath (fromUri);

            if ((path != null) && (path.length () > 0)) {
                // An existing file is removed asynchronously. The callback then clears the flag,
                // resets the status to READY and broadcasts DELETED, or broadcasts an error with
                // the path if removal failed.
                if (new File(path).exists()) {
                    new FileDeleter (new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted (boolean deleted)
                        {
                            if (deleted) {
                                cache.setFlag (fromUri, false);
                                cache.setStatus (fromUri, CacheItem.Status.READY);
                                broadcastDeleted (fromUri, path);
                            }
                            else
                                broadcastErrorMessage
                                        (fromUri, getString (R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else { // No actual file corresponding to cache entry
                    // With no file on disk, only the entry's flag and status are reset, and no
                    // broadcast is sent.
                    cache.setFlag (fromUri, false);
                    cache.setStatus (fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    public final String getDirectory()
    {
        // These path getters return "" rather than null after onDestroy has cleared the cache.
        return (cache != null) ? cache.getDirectory () : "";
    }

    public final String getFilePath(String fromUri)
    {
        return (cache != null) ? cache.getFilePath (fromUri) : "";
    }

    public final String getTempPath(String fromUri)
    {
        return (cache != null) ? cache.getTempPath (fromUri) : "";
    }

    // Operations

    private NotificationCompat.Builder getNotificationBuilder ()
    {
        // Built once and shared, so values set on it persist between builds. For example, progress
        // set by a PROGRESS broadcast stays on the builder when download() later sets the content
        // text back to "".
        if (downloadNotificationBuilder == null) {
            // The same notification is reused/updated every time by ID
            downloadNotificationBuilder = new NotificationCompat.Builder (getApplicationContext (),
                    AUDIO_DOWNLOAD_CHANNEL_ID)
                    .setContentTitle (getString (R.string.status_downloading))
                    .setCategory (Notification.CATEGORY_SERVICE)
                    .setSmallIcon (android.R.drawable.stat_sys_download)
                    .setTicker ("")
                    .setOnlyAlertOnce (true)
                    .setOngoing (true)
                    .setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }

    /**
     * Assigned in onCreate. The PROGRESS handler uses it to refresh the foreground notification in
     * place.
     */
    private NotificationManager downloadNotificationManager;

    private NotificationCompat.Builder downloadNotificationBuilder;

    /**
     * The pending set is created lazily and set back to null when emptied, so every reader checks
     * for null first. ArraySet keeps one entry per URI, so the add from download() and the later
     * add on DOWNLOADING do not duplicate it.
     */
    private void addPendingDownload (String uri)
    {
        if (pendingDownloads == null) pendingDownloads = new ArraySet <> ();
        pendingDownloads.add (uri);
    }

    /**
     * Also used by the receivers to decide whether a result should lower activeDownloads.
     */
    final boolean isPending (String uri)
    {
        return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains (uri);
    }

    /**
     * Names a load queued until the running save ends. The saver receiver starts it after any save
     * result, and startLoader clears it when that name starts loading directly.
     */
    private String pendingFilename = "";

    /**
     * Starts a merge-and-delete load of another cache file unless that file was marked not found
     * or is already current. Unlike startLoader it is not guarded by loadingFilename. filename
     * must be non-null.
     */
    public final void loadIfNotFound (String filename)
    {
        if (filename.length () > 0) {
            boolean notFound = false;

            if (filename.length () > 0) {
                SharedPreferences prefs = getSharedPreferences (TAG, Context.MODE_PRIVATE);

                if (prefs != null) {
                    notFound = prefs.getBoolean ("notfound_" + filename, false);
                }
            }

            // A name flagged by markNotFound stays skipped for as long as that preference entry
            // exists.
            if (!notFound && !filename.equals (currentFilename)) {
                Intent loadCache = new Intent (this, AudioCacheLoader.class);
                loadCache.putExtra (EXTRA_FILENAME, filename);
                // AudioCacheLoaderReceiver branches on this same extra when the loader's
                // broadcasts return, which selects its merge path.
                loadCache.putExtra ("com.welriro.alaash.extra.MERGE_AND_DELETE", true);
                startService (loadCache);
            }
        }
    }

    final void startLoader (String filename)
    {
        // The name is recorded in loadingFilename before the service starts, so a repeat request
        // for it is ignored until a result resets it.
        if ((filename != null) && (filename.length () > 0) && !filename.equals (loadingFilename)) {
            Intent loadCache = new Intent (this, AudioCacheLoader.class);
            loadCache.putExtra (EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService (loadCache);
            // A queued load of the same name is dropped because it is already running now.
            if (filename.equals (pendingFilename)) pendingFilename = "";
        }
    }

    public final void setCurrentFile(String filename)
    {
        // Picking the current file again does nothing. Moving away from an empty current name
        // merges the items gathered so far into the target map. Otherwise the current map is
        // registered and saved under its name before switching without a copy. For example, going
        // from "a" to "b" saves "a", then restores "b" or loads it fresh. With the cache cleared,
        // it goes straight to switchCache. filename must be non-null.
        if (filename.length () > 0) {
            if (cache != null) {
                if (filename.equals (currentFilename)) return;
                else if ((currentFilename == null) || (currentFilename.length () <= 0)) {
                    switchCache (filename, true);
                    return;
                }

                // Remember the current cache and save it before switching
                putCacheMap (currentFilename, cache);
                // The save is started before switchCache replaces the cache field, so it writes
                // the outgoing map under its own name.
                saveCache (currentFilename);
            }

            // Restore cache associated with the intended file -- if any

            switchCache (filename, false);
        }
    }

    private void saveCache(String filename) {
        // Saves the current map under whatever name is passed, even if that is not
        // currentFilename.
        startSaver (filename, cache);
    }

    /**
     * Used both for the notification channel created in onCreate and for the shared notification
     * builder.
     */
    public static final String AUDIO_DOWNLOAD_CHANNEL_ID = "audio_cache";

    /**
     * Also serves as the name of the private preferences file that holds the not-found flags.
     */
    private static final String TAG = AudioCacheService.class.getSimpleName ();

    public static final String EXTRA_OVERWRITE = "com.welriro.alaash.extra.OVERWRITE";

    public static final String EXTRA_FILENAME = "com.welriro.alaash.extra.FILENAME";

    public static final String EXTRA_AUTOPLAY = "com.welriro.alaash.extra.AUTOPLAY";

    public static final String EXTRA_ONLY_IF_CHANGED = "com.welriro.alaash.extra.ONLY_IF_CHANGED";

    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.welriro.alaash" + ".AudioCache" + ".broadcast" + ".ALREADY_IN_CACHE";

    public static final String EXTRA_STATUS = "com.welriro.alaash.extra.STATUS";

    /**
     * Intent action names accepted by onStartCommand. The class is private and final with a
     * private constructor, so it only holds constants.
     */
    private final class Actions {
        public static final String ACTION_START = "com.welriro.alaash.AudioCache.action.START";

        public static final String ACTION_DOWNLOAD =
                "com.welriro.alaash.AudioCache.action.DOWNLOAD";

        public static final String ACTION_DELETE = "com.welriro.alaash.AudioCache.action.DELETE";

        public static final String ACTION_SAVE_CACHE =
                "com.welriro.alaash.AudioCache.action.SAVE_CACHE";

        public static final String ACTION_LOAD_CACHE =
                "com.welriro.alaash.AudioCache.action.LOAD_CACHE";

        public static final String ACTION_SET_ITEM =
                "com.welriro.alaash.AudioCache.action.SET_ITEM";

        private Actions() {
        }
    }


    /**
     * Handles loader results in two modes, chosen by MERGE_AND_DELETE. A merge folds another
     * file's map into the current one and then retires that file. A plain load is accepted only if
     * its file is still current, and it is then made the active map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            String filename;

            if ("com.welriro.alaash.AudioCacheLoader.broadcast.LOADED".equals (action)) {
                filename = intent.getStringExtra (AudioCacheService.EXTRA_FILENAME);
                if ((filename != null) && (filename.length () > 0)) {
                    // The flag is read from the broadcast itself, so a merge load and a plain load
                    // of the same name are told apart here.
                    boolean mergeAndDelete = intent.getBooleanExtra ("com.welriro.alaash.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        // Loading the current file in merge mode would merge the map into itself,
                        // so that case is skipped.
                        if ((filename != null) && (filename.length () > 0) && !filename.equals (currentFilename)) {
                            AudioCacheMap acMap = getCacheMap (filename);
                            if (acMap != null) {
                                acMap.listener = cacheListener;
                                acMap.statusListener = cacheStatusListener;
                                // The current items are merged into the loaded map, and the loaded
                                // map then takes the current one's place.
                                if ((acMap != cache) && (cache != null)) acMap.shadowedMergeCache (cache);
                                cache = acMap;

                                // The merged map is registered under the current filename, not the
                                // loaded one, so its data now belongs to the current file.
                                putCacheMap (currentFilename, cache);

                                // The loaded file in the app's private files directory is removed
                                // after merging, and a failed removal is ignored.
                                File file = getFileStreamPath (filename);
                                String rawPath = file.getAbsolutePath ();
                                if (file.exists()) {
                                    new FileDeleter (new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted (boolean deleted) {
                                            // We do not really need to do anything in the unlikely
                                            // event that the file deleter cannot delete the file.
                                        }
                                    }).execute (rawPath);
                                }

                                // Marking the merged file as not found stops loadIfNotFound from
                                // merging it again.
                                markNotFound (AudioCacheService.this, filename);

                                // Its registry entry is dropped too, so the retired name no longer
                                // maps to the now-current map.
                                if ((filename != null) && (filename.length () > 0) &&
                                        (cacheMaps != null)) {
                                    cacheMaps.remove (filename);
                                }
                                loaded = true;
                            }
                        }
                        // Stamping the change time makes the next save point write out the merged
                        // result.
                        if (loaded) {
                            lastChangeTime = System.currentTimeMillis ();
                            broadcastLoaded (filename);
                        }
                    }
                    else if (filename.equals (currentFilename)) {
                        // By this point the registry may hold the loaded map under this name.
                        // switchCache then merges any items gathered since the switch into it and
                        // makes it current.
                        switchCache (filename, true);
                        if (filename.equals (pendingFilename)) pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis ();
                        broadcastLoaded (filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.welriro.alaash.AudioCacheLoader.broadcast.CANCELLED".equals (action)) {
                // Cancellations for loads this service is not tracking are ignored.
                filename = intent.getStringExtra (AudioCacheService.EXTRA_FILENAME);
                if ((filename != null) && filename.equals (loadingFilename)) {
                    broadcastCancelled (filename);
                    loadingFilename = "";
                }
            }
            else if ("com.welriro.alaash.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action)) {
                // For a merge load, a missing file is simply remembered. For the tracked plain
                // load it is reported as a generic error.
                filename = intent.getStringExtra (AudioCacheService.EXTRA_FILENAME);
                if (intent.getBooleanExtra ("com.welriro.alaash.extra.MERGE_AND_DELETE", false)) {
                    markNotFound (AudioCacheService.this, filename);
                }
                else if ((filename != null) && filename.equals (loadingFilename)) {
                    broadcastError ();
                    loadingFilename = "";
                }
            }
            else if ("com.welriro.alaash.AudioCacheLoader.broadcast.ERROR".equals (action)) {
                // Errors from merge loads are ignored, and only the tracked plain load reports
                // one.
                filename = intent.getStringExtra (AudioCacheService.EXTRA_FILENAME);
                if (!intent.getBooleanExtra ("com.welriro.alaash.extra.MERGE_AND_DELETE", false) &&
                        (filename != null) && filename.equals (loadingFilename)) {
                    broadcastError ();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Each result clears savingFilename and then starts any queued pendingFilename load, so a
     * queued load waits for the running save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            String filename;
            if ("com.welriro.alaash.AudioCacheSaver.broadcast.SAVED".equals (action)) {
                filename = intent.getStringExtra (AudioCacheService.EXTRA_FILENAME);
                if ((filename != null) && filename.equals (savingFilename)) {
                    // The save time is stamped only on success. After a cancel or error
                    // contentChanged stays true, so the next save point tries again.
                    lastSaveTime = System.currentTimeMillis ();

                    // Broadcast that the cache was saved

                    Intent bintent = new Intent ();
                    bintent.setAction ("com.welriro.alaash.AudioCache.broadcast.SAVED");
                    bintent.addCategory (Intent.CATEGORY_DEFAULT);
                    bintent.putExtra (EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast (bintent);

                    // Clearing the name allows a later save of the same file to start.
                    savingFilename = ""; // Reset to "" instead of null

                    if ((pendingFilename != null) && (pendingFilename.length () > 0)) {
                        startLoader (pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.welriro.alaash.AudioCacheSaver.broadcast.CANCELLED".equals (action)) {
                filename = intent.getStringExtra (AudioCacheService.EXTRA_FILENAME);
                if ((filename != null) && filename.equals (savingFilename)) {
                    broadcastCancelled (filename);
                    savingFilename = ""; // Reset to "" instead of null

                    if ((pendingFilename != null) && (pendingFilename.length () > 0)) {
                        startLoader (pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.welriro.alaash.AudioCacheSaver.broadcast.ERROR".equals (action)) {
                filename = intent.getStringExtra (AudioCacheService.EXTRA_FILENAME);
                if ((filename != null) && filename.equals (savingFilename)) {
                    broadcastError ();
                    savingFilename = ""; // Reset to "" instead of null

                    if ((pendingFilename != null) && (pendingFilename.length () > 0)) {
                        startLoader (pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads meant for a cache file that
     * was not current. KEY carries the item's URI and PATH its file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();
            String uri, path;

            if ("com.welriro.alaash.AudioCacheUpdater.broadcast.SAVED".equals (action))
            {
                uri = intent.getStringExtra ("com.welriro.alaash.extra.KEY");
                if ((uri == null) || (uri.length () == 0)) return;
                path = intent.getStringExtra ("com.welriro.alaash.extra.PATH");

                // Autoplay fires before the bookkeeping, so playback starts even if the URI is not
                // pending here.
                boolean autoplay = intent.getBooleanExtra (EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    PendingIntent playItem = intent.getParcelableExtra ("com.welriro.alaash.extra.AUTOPLAY_INTENT");
                    if (playItem != null) {
                        try {
                            // A cancelled PendingIntent means playback is skipped, and the
                            // exception is ignored.
                            playItem.send ();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // Only URIs this instance marked pending lower activeDownloads. Others are just
                // announced as downloaded.
                if (isPending (uri)) {
                    // File downloaded now, remove from pending list
                    pendingDownloads.remove (uri);
                    // Setting the emptied set to null keeps the rule that null means no pending
                    // downloads.
                    if (pendingDownloads.isEmpty ()) pendingDownloads = null;
                    broadcastDownloaded (uri, path);

                    // When the last counted download ends, the map is saved if it changed and the
                    // foreground notification is removed.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache ();
                        stopForeground (true);
                    }
                }
                else {
                    broadcastDownloaded (uri, path);
                }
            }
            else if ("com.welriro.alaash.AudioCacheUpdater.broadcast.CANCELLED".equals (action) ||
                    "com.welriro.alaash.AudioCacheUpdater.broadcast.ERROR".equals (action)) {
                // Cancel and error results only do the counter and pending-set bookkeeping here,
                // with no broadcast.
                uri = intent.getStringExtra ("com.welriro.alaash.extra.KEY");
                if ((uri != null) && (uri.length () > 0) && isPending (uri)) {
                    pendingDownloads.remove (uri);
                    if (pendingDownloads.isEmpty ()) pendingDownloads = null;
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache ();
                        stopForeground (true);
                    }
                }
            }
        }
    }

    /**
     * Routes FileDownloader events. An event is handled when it belongs to the current cache file,
     * or when the current map already holds the URI. Completed downloads for another file are also
     * passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();

            String uri, path, message;

            long totalBytes, progressBytes;

            String filename = intent.getStringExtra ("com.welriro.alaash.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while "a" was current and finished after switching
            // to "b" gives false. It is then handled here only if b's map holds the URI.
            boolean isCurrent = ((filename != null) && filename.equals (currentFilename));

            if ("com.welriro.alaash.FileDownloader.broadcast.DOWNLOADING".equals (action))
            {
                uri = intent.getStringExtra ("com.welriro.alaash.extra.FROM_URI");
                if ((uri != null) && (uri.length () > 0))
                {
                    if (isCurrent || cache.contains (uri))
                    {
                        path = intent.getStringExtra ("com.welriro.alaash.extra.TO_PATH");
                        // The URI is marked pending here as well, so results are counted even for
                        // downloads that started without passing through download().
                        cache.setStatus (uri, CacheItem.Status.DOWNLOADING);

                        // Add uri to pending downloads set
                        addPendingDownload (uri);

                        // Broadcast status change

                        Intent bintent = new Intent ();
                        // Re-announces the event under the AudioCache action, keeping FROM_URI and
                        // TO_PATH as they were.
                        bintent.setAction ("com.welriro.alaash.AudioCache.broadcast.DOWNLOADING");
                        bintent.addCategory (Intent.CATEGORY_DEFAULT);
                        bintent.putExtra ("com.welriro.alaash.extra.FROM_URI", uri);
                        bintent.putExtra ("com.welriro.alaash.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast (bintent);
                    }
                }
            }
            else if ("com.welriro.alaash.FileDownloader.broadcast.DOWNLOADED".equals (action))
            {
                uri = intent.getStringExtra ("com.welriro.alaash.extra.FROM_URI");
                if ((uri == null) || (uri.length () == 0)) return;

                // The item is flagged and set to DOWNLOADED only in the map that is current now.
                if (isCurrent || cache.contains (uri)) // currentFilename may have switched to a different file
                {
                    path = intent.getStringExtra ("com.welriro.alaash.extra.TO_PATH");

                    cache.setFlag (uri, true);
                    cache.setStatus (uri, CacheItem.Status.DOWNLOADED);

                    // Autoplay fires here, right after the status update.
                    boolean autoplay = intent.getBooleanExtra (EXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        PendingIntent playItem = intent.getParcelableExtra ("com.welriro.alaash.extra.AUTOPLAY_INTENT");
                        if (playItem != null)
                        {
                            try
                            {
                                playItem.send ();
                            } catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // update decides whether this result lowers activeDownloads. It is true for
                    // the current file, or for a URI this instance has pending.
                    boolean update = isCurrent;

                    if (isCurrent || isPending (uri))
                    {
                        // File downloaded now, remove from pending list
                        update = true;
                    }

                    // The URI is removed from the pending set whether or not it counted toward
                    // activeDownloads.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove (uri);
                        if (pendingDownloads.isEmpty ()) pendingDownloads = null;
                    }
                    broadcastDownloaded (uri, path);

                    if (update)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // For another cache file, every original extra is passed on, plus KEY and PATH.
                // This also happens when the current map held the URI and was updated above. The
                // updater is started as a foreground service.
                if (!isCurrent) {
                    // The file belongs to another cache file; let the AudioCacheUpdater record it there.

                    path = intent.getStringExtra ("com.welriro.alaash.extra.TO_PATH");

                    if ((filename != null) && !filename.isEmpty () && (uri != null) && !uri.isEmpty ()
                            && (path != null) && !path.isEmpty ()) {
                        // The action is named explicitly in the intent sent to AudioCacheUpdater.
                        Intent updateCache = new Intent("com.welriro.alaash.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) updateCache.putExtras(intent.getExtras());
                        updateCache.putExtra("com.welriro.alaash.extra.AUDIO_CACHE_FILENAME", filename);
                        updateCache.putExtra("com.welriro.alaash.extra.KEY", uri);
                        updateCache.putExtra("com.welriro.alaash.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateCache);
                    }
                }
            }
            else if ("com.welriro.alaash.FileDownloader.broadcast.PROGRESS".equals (action))
            {
                // Progress for other files is ignored unless the current map holds the URI.
                uri = intent.getStringExtra ("com.welriro.alaash.extra.FROM_URI");
                if ((uri == null) || (uri.length () == 0)) return;

                if (isCurrent || cache.contains (uri)) // currentFilename may have switched to a different file
                {
                    // Missing byte extras default to 0. Calling setProgress(0, 0, false) hides the
                    // progress bar, so the notification then shows only the file name.
                    progressBytes = intent.getLongExtra ("com.welriro.alaash.extra.PROGRESS_BYTES", 0);
                    totalBytes = intent.getLongExtra ("com.welriro.alaash.extra.TOTAL_BYTES", 0);
                    path = intent.getStringExtra ("com.welriro.alaash.extra.TO_PATH");
                    String displayName = "";
                    if (path != null)
                    {
                        // Show only the file name part of the path
                        displayName = path;
                        // For example, "/x/audio/abc.mp3" becomes "abc.mp3". A backslash is
                        // searched for only when no '/' is present, and with neither the whole
                        // path is shown.
                        int slash = displayName.lastIndexOf ('/');
                        if (slash < 0) slash = displayName.lastIndexOf ('\\');
                        if (slash >= 0) displayName = displayName.substring (slash + 1);
                    }

                    Notification downloadNotification = getNotificationBuilder ()
                            .setContentText (displayName)
                            .setProgress ((int) totalBytes, (int) progressBytes, false) // only works like this up to 2gb
                            .build ();
                    // Using the same ID as startForeground updates the foreground notification in
                    // place.
                    downloadNotificationManager.notify (
                            R.id.audio_download_notification, downloadNotification);
                }
            }
            else if ("com.welriro.alaash.FileDownloader.broadcast.CANCELLED".equals (action))
            {
                uri = intent.getStringExtra ("com.welriro.alaash.extra.FROM_URI");
                if ((uri == null) || (uri.length () == 0)) return;

                if (isCurrent || cache.contains (uri)) // currentFilename may have switched to a different file
                {
                    // The CANCELLED status is recorded before the counter bookkeeping.
                    cache.setStatus (uri, CacheItem.Status.CANCELLED);

                    // As with DOWNLOADED, only the current file or a pending URI lowers
                    // activeDownloads, and reaching zero triggers the save and the stop.
                    if (isCurrent || isPending (uri))
                    {
                        // File was cancelled, remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (uri);
                            if (pendingDownloads.isEmpty ()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache ();
                            stopForeground (true);
                        }
                    }
                }
            }
            else if ("com.welriro.alaash.FileDownloader.broadcast.ERROR".equals (action))
            {
                uri = intent.getStringExtra ("com.welriro.alaash.extra.FROM_URI");
                if ((uri == null) || (uri.length () == 0)) return;

                if (isCurrent || cache.contains (uri)) // currentFilename may have switched to a different file
                {
                    // The ERROR status is set before broadcasting, so listeners that read the item
                    // see the failure.
                    cache.setStatus (uri, CacheItem.Status.ERROR);

                    // A message from the downloader is passed on with the item key. Without one, a
                    // generic error carrying an empty FILE is sent.
                    message = intent.getStringExtra ("com.welriro.alaash.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length () > 0))
                    {
                        // Broadcast then with error message
                        Intent bintent = new Intent ();
                        bintent.setAction ("com.welriro.alaash.AudioCache.broadcast.ERROR");
                        bintent.addCategory (Intent.CATEGORY_DEFAULT);
                        bintent.putExtra ("com.welriro.alaash.extra.ERROR_MESSAGE", message);
                        bintent.putExtra ("com.welriro.alaash.extra.FILE", uri);
                        localBroadcastManager.sendBroadcast (bintent);
                    }
                    else
                    {
                        broadcastError ();
                    }

                    // The counter handling matches the CANCELLED branch, including the save and
                    // stop when it reaches zero.
                    if (isCurrent || isPending (uri))
                    {
                        // File download error, remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (uri);
                            if (pendingDownloads.isEmpty ()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache ();
                            stopForeground (true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Used both for downloads finished here and for those recorded by AudioCacheUpdater.
     */
    final void broadcastDownloaded (String uri, String path) {
        Intent bintent = new Intent ();
        bintent.setAction ("com.welriro.alaash.AudioCache.broadcast.DOWNLOADED");
        bintent.addCategory (Intent.CATEGORY_DEFAULT);
        bintent.putExtra ("com.welriro.alaash.extra.FROM_URI", uri);
        bintent.putExtra ("com.welriro.alaash.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast (bintent);
    }

    /**
     * Sent after a successful deletion, whether from deleteFromCache or from the map's own
     * deletion callback.
     */
    final void broadcastDeleted (String uri, String path) {
        Intent bintent = new Intent ();
        bintent.setAction ("com.welriro.alaash.AudioCache.broadcast.DELETED");
        bintent.addCategory (Intent.CATEGORY_DEFAULT);
        bintent.putExtra ("com.welriro.alaash.extra.FROM_URI", uri);
        bintent.putExtra ("com.welriro.alaash.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast (bintent);
    }

    /**
     * Sends ERROR with a message and the item key under FILE.
     */
    final void broadcastErrorMessage (String fromUri, String message) {
        Intent bintent = new Intent ();
        bintent.setAction ("com.welriro.alaash.AudioCache.broadcast.ERROR");
        bintent.addCategory (Intent.CATEGORY_DEFAULT);
        bintent.putExtra ("com.welriro.alaash.extra.ERROR_MESSAGE", message);
        bintent.putExtra ("com.welriro.alaash.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast (bintent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, so receivers cannot tell which item or file
     * failed.
     */
    final void broadcastError () {
        Intent bintent = new Intent ();
        bintent.setAction ("com.welriro.alaash.AudioCache.broadcast.ERROR");
        bintent.addCategory (Intent.CATEGORY_DEFAULT);
        bintent.putExtra ("com.welriro.alaash.extra.FILE", "");
        localBroadcastManager.sendBroadcast (bintent);
    }

    /**
     * Tells listeners that a tracked load or save of this cache file was cancelled.
     */
    final void broadcastCancelled (String filename) {
        Intent bintent = new Intent ();
        bintent.setAction ("com.welriro.alaash.AudioCache.broadcast.CANCELLED");
        bintent.addCategory (Intent.CATEGORY_DEFAULT);
        bintent.putExtra (EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast (bintent);
    }

    /**
     * Sent after a plain load becomes current, or after a merge load has been folded in.
     */
    final void broadcastLoaded (String filename) {
        Intent bintent = new Intent ();
        bintent.setAction ("com.welriro.alaash.AudioCache.broadcast.LOADED");
        bintent.addCategory (Intent.CATEGORY_DEFAULT);
        bintent.putExtra (EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast (bintent);
    }

}
