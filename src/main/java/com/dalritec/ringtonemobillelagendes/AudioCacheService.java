package com.dalritec.ringtonemobillelagendes;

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
 * Service that owns the audio cache map of the current file. It drives FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and tracks their results through local
 * broadcasts. Only one file is current at a time; other files' maps are kept in the static
 * registry by name.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /* Broadcast receiver listening for download events. */
    private FileDownloaderReceiver downloaderReceiver;
    /* Broadcast receiver listening for saver events. */
    private AudioCacheSaverReceiver saverReceiver;
    /* Broadcast receiver listening for loader events. */
    private AudioCacheLoaderReceiver loaderReceiver;
    /* Broadcast receiver listening for updater events. */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /* The notification manager used to display notifications while downloading. */
    private NotificationManager notificationManager;
    /* The fluent builder for notifications used while downloading. */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * This registry is shared by every instance in the process and is kept after onDestroy. Its
     * keys are cache file names. The intents here carry only the file name, never the map.
     */
    private static Map<String, AudioCacheMap> mapRegistry;

    private AudioCacheListener.ItemListener listener;

    /**
     * Registers an AudioCacheMap object associated with a file name.
     * @param loadedFile name of cache file
     * @param map AudioCacheMap object, or null to unregister
     */
    public static void registerMap(final String loadedFile, final AudioCacheMap map)
    {
        // Null or empty names are ignored. A null map removes the entry, since ConcurrentHashMap
        // accepts no null values.
        if ((loadedFile != null) && (loadedFile.length() > 0))
        {
            // verifica mapRegistry
            if (mapRegistry == null)
                mapRegistry = new ConcurrentHashMap<>();

            if (map != null)
                mapRegistry.put(loadedFile, map);
            else
                mapRegistry.remove(loadedFile);
        }
    }

    /**
     * Finds registered AudioCacheMap object associated with a file name.
     * @param loadedFile name of cache file
     * @return AudioCacheMap object
     */
    public static AudioCacheMap findMap(final String loadedFile)
    {
        // Returns null for a null or empty name, before the first registration, or when nothing is
        // registered under the name.
        if ((loadedFile != null) && (loadedFile.length() > 0))
        {
            if (mapRegistry != null)
                return mapRegistry.get(loadedFile);
        }

        return null;
    }

    /* Name of currently loaded cache file. */
    private String currentFile = "";
    /* Name of next cache file loaded after saving is completed. */
    private String nextFile = "";
    /* The current name of file being saved. */
    private String savingFile;
    /* The current name of file being loaded. */
    private String loadingFile;
    /* Timestamp of latest user interaction with the data. */
    private long changedAt;
    /* Timestamp of data last saved to file. */
    private long savedAt;
    /* Timestamp of the start of the save in progress. */
    private long savingAt;

    /**
     * Failed deletions reported by the map become error broadcasts with the item key in FILE.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
    {
        @Override
        public final void onFileDeleted(final String dataKey, final String filePath, final boolean success)
        {
            if (success)
                broadcastDeleted(dataKey, filePath);
            else
                broadcastErrorFor(dataKey, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /* Audio cache map object. */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * Every status change stamps changedAt. hasChanged then turns true, and the map is saved when
     * the last download ends or the service is destroyed.
     */
    private AudioCacheListener.ItemListener itemListener = new AudioCacheListener.ItemListener()
    {
        public final void onStatusChanged(final String key, final CacheItem.Status status)
        {
            changedAt = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            // The extra item listener is called only when one has been set.
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /* The broadcast manager used to publish events and listen for events. */
    LocalBroadcastManager broadcastManager;
    /* The set of downloads pending to be finished. */
    private Set<String> pendingDownloads;
    /* Number of downloads keeping the service in foreground. */
    private int activeDownloads;

    public AudioCacheService()
    {
        super();
    }

    /**
     * Clients that bind get a ServiceBinder holding this instance and call its public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // this is the binder returned to clients binding to service
        return (new ServiceBinder<>(this));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // create notification channel for foreground service notification, required on Android 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id "audio_cache" must match the one in getNotificationBuilder. Creating
            // a channel that already exists leaves it in place, so this can run on each onCreate.
            // Low importance, with lights, vibration, badge and lock-screen display off, keeps
            // download progress quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map. It is replaced only when it is missing or is
        // the shared EMPTY instance. The item listener is attached afterwards so that status
        // changes reach this service.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY))
            currentMap = new AudioCacheMap(mapListener);

        currentMap.itemListener = this.itemListener;

        // verifica downloaderReceiver
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalritec.ringtonemobillelagendes.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalritec.ringtonemobillelagendes.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalritec.ringtonemobillelagendes.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            // Replies to saves requested before this receiver existed are not tracked, so the
            // marker starts empty.
            broadcastManager.registerReceiver(saverReceiver, intentFilter);

            // reset saving marker
            savingFile = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalritec.ringtonemobillelagendes.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalritec.ringtonemobillelagendes.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dalritec.ringtonemobillelagendes.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalritec.ringtonemobillelagendes.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);

            // reset loading marker
            loadingFile = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalritec.ringtonemobillelagendes.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalritec.ringtonemobillelagendes.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalritec.ringtonemobillelagendes.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }

    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed before currentMap is cleared below, so no broadcast can reach a
        // handler that reads a null map.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // reset saving marker
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            // reset loading marker
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs after savingFile was cleared above, so the guard in saveMap cannot skip
        // this last save. The saver's reply will not be heard, because its receiver is already
        // unregistered.
        persistIfChanged();

        if (currentMap != null)
        {
            // The map may still sit in the static registry after this service is gone. Detaching
            // the listeners keeps it from calling back into a destroyed instance.
            currentMap.itemListener = null;
            currentMap.mapListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action. Unknown actions fall through, and only the
        // return value applies.
        final String action = intent.getAction();

        if (action.equals("com.dalritec.ringtonemobillelagendes.AudioCache.action.START"))
        {
            // no action
        }

        else if (action.equals("com.dalritec.ringtonemobillelagendes.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME");

            // no filename specified?
            if ((filename == null) || (filename.length() == 0))
            {
                // use current file
                if ((currentFile != null) && (currentFile.length() > 0))
                    filename = currentFile;
            }
            // save resource data changed?
            boolean canSave = !intent.getBooleanExtra("com.dalritec.ringtonemobillelagendes.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so without it the map is saved unconditionally.
            // With no name and no current file, saveMap ignores the request.
            if (!canSave)
                canSave = hasChanged();

            if (canSave)
                saveMap(filename, currentMap);
        }

        else if (action.equals("com.dalritec.ringtonemobillelagendes.AudioCache.action.LOAD_CACHE"))
        {
            // request loading of next cached file
            String filename = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME");

            // no filename specified?
            if ((filename == null) || (filename.length() == 0))
            {
                // use current file
                if ((currentFile != null) && (currentFile.length() > 0))
                    filename = currentFile;
            }

            // With no name and no current file, startLoader ignores the request.
            startLoader(filename);
        }

        else if (action.equals("com.dalritec.ringtonemobillelagendes.AudioCache.action.SET_ITEM"))
        {
            // no action
        }

        else if (action.equals("com.dalritec.ringtonemobillelagendes.AudioCache.action.DOWNLOAD"))
        {
            final String key = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dalritec.ringtonemobillelagendes.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dalritec.ringtonemobillelagendes.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalritec.ringtonemobillelagendes.extra.AUTOPLAY_INTENT");

            startDownload(key, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("com.dalritec.ringtonemobillelagendes.AudioCache.action.DELETE"))
        {
            final String key = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI");

            deleteItem(key);
        }

        // non sticky mode
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    /**
     * The map goes into the static registry under the file name, and the saver intent carries
     * only that name. While a save of the same name is outstanding, a second request is dropped.
     * savingFile is cleared when the saver reports SAVED, CANCELLED or ERROR, and in onCreate and
     * onDestroy.
     */
    private void saveMap(final String filename, final AudioCacheMap map)
    {
        if ((filename != null) && (filename.length() > 0) && (map != null))
        {
            if (!filename.equals(savingFile))
            {
                // create saver service intent
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // register map to be saved
                registerMap(filename, map);

                intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME", filename);
                savingFile = filename;
                savingAt = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves the current map if data has changed since the last save.
     */
    private void persistIfChanged()
    {
        // user interaction since last save?
        if (hasChanged())
        {
            saveMap(currentFile, currentMap);
        }
    }

    /**
     * Starts internal loader service for the cache of the file specified.
     * @param loadedFile name of cache file
     */
    final void startLoader(final String loadedFile)
    {
        // name of file to load data from cache for
        if ((loadedFile != null) && (loadedFile.length() > 0))
        {
            // A second request for the file that is already loading is dropped. loadingFile is
            // cleared when the loader reports LOADED for the current file, CANCELLED,
            // FILE_NOT_FOUND or ERROR.
            if (!loadedFile.equals(loadingFile))
            {
                // create loader service intent
                final Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME", loadedFile);
                loadingFile = loadedFile;

                // start resource loading service
                startService(intent);

                // nextFile is cleared once its load has started, so the saver receiver does not
                // start it a second time.
                if (loadedFile.equals(nextFile))
                {
                    // reset next field
                    nextFile = "";
                }
            }
        }
    }

    private void switchToFile(final String filename, final boolean merge)
    {
        // A map already in the registry is reused as it is. Otherwise a new map, holding the
        // current items when merging, is registered at once and a load is started; the LOADED
        // broadcast for this name comes back through this method and then finds the registered
        // map.
        AudioCacheMap newMap = findMap(filename);
        if (newMap == null)
        {
            final AudioCacheMap previousMap = currentMap;
            currentMap = new AudioCacheMap(mapListener);
            currentMap.itemListener = this.itemListener;
            // carry the items of the previous map over, when merging
            if (merge && (previousMap != null))
                currentMap.mergeFrom(previousMap);
            // register new resource data
            registerMap(filename, currentMap);

            // start loading cache for new file
            startLoader(filename);
        }
        // reuse another audio cache map
        else
        {
            // set target object listeners
            newMap.mapListener = mapListener;
            newMap.itemListener = this.itemListener;

            if (merge)
            {
                if ((currentMap != null) && (newMap != currentMap))
                    newMap.mergeFrom(currentMap);
            }

            currentMap = newMap;
        }

        // update current file field
        currentFile = filename;
    }

    /**
     * Checks if object's data has changed.
     */
    private boolean hasChanged()
    {
        // True when an item status change, a load or a merge happened after the start of the
        // last completed save. Both stamps start at 0, so a fresh instance reports no change
        // until the first status change. Cancelled or failed saves leave savedAt as it was, so
        // the data still counts as changed.
        return (changedAt > savedAt);
    }

    /**
     * Obtains the notification builder and creates it if needed.
     * @return the NotificationBuilder object.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The builder is created once and shared. Each caller overwrites the content text and
        // progress on it. setOnlyAlertOnce keeps progress updates from alerting again.
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Adds the iri to the pending downloads set
     */
    private void addPending(final String iri)
    {
        // The set is dropped whenever it empties, so null means no pending downloads; isPending
        // accounts for that.
        if(pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(iri);
    }

    /**
     * Checks if there is a pending download for the given iri
     *
     * @param iri the iri to check
     * @return true if iri has a pending download and false otherwise
     */
    final boolean isPending(final String iri)
    {
        return (pendingDownloads != null) && (iri != null) && pendingDownloads.contains(iri);
    }

    private void broadcastStatusChange(final String referenceUri, final CacheItem.Status newStatus)
    {
        final Intent intent = new Intent();
        intent.setAction("com.dalritec.ringtonemobillelagendes.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.STATUS", newStatus.name());
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FILE", referenceUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.dalritec.ringtonemobillelagendes.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The item key is put in the FILE extra and the readable reason in ERROR_MESSAGE.
     */
    final void broadcastErrorFor(final String key, final String reason)
    {
        final Intent intent = new Intent();
        intent.setAction("com.dalritec.ringtonemobillelagendes.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.ERROR_MESSAGE", reason);
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String key, final String outputFilepath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.dalritec.ringtonemobillelagendes.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI", key);
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH", outputFilepath);
        broadcastManager.sendBroadcast(intent);
    }

    private final void broadcastRedundantRequest(final String key, final String outputFilepath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.dalritec.ringtonemobillelagendes.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI", key);
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH", outputFilepath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String filePath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.dalritec.ringtonemobillelagendes.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI", key);
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String loadedFile)
    {
        final Intent intent = new Intent();
        intent.setAction("com.dalritec.ringtonemobillelagendes.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME", loadedFile);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String loadedFile)
    {
        final Intent intent = new Intent();
        intent.setAction("com.dalritec.ringtonemobillelagendes.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME", loadedFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must not be null. Names flagged by markNotFound and the current file are skipped.
     * The loader is started in merge-and-delete mode without touching loadingFile, so it can run
     * beside a normal load.
     */
    public final void requestLoad(final String filename)
    {
        if (filename.length() > 0)
        {
            // file was not found before?
            boolean isNotFound = false;
            // loads shared preferences to cache
            final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                isNotFound = prefs.getBoolean("notfound_" + filename, false);

            if (!isNotFound)
            {
                if (!filename.equals(currentFile))
                {
                    // create loader service intent
                    final Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME", filename);
                    // set auto-merge flag to signal data merge in main thread
                    intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.MERGE_AND_DELETE", true);

                    // start resource loading service
                    startService(intent);
                }
            }
        }
    }

    /**
     * The flag is written with apply, which updates the in-memory preferences at once and writes
     * to disk in the background, so a requestLoad right after sees it. Null or empty names are
     * ignored.
     */
    static private void markNotFound(final Context context, final String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            // loads shared preferences to cache
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }

        }
    }

    public final boolean isCachedFile(final String referenceUri)
    {
        if (currentMap != null)
        {
            return currentMap.isCached(referenceUri);
        }

        return false;
    }

    public final String getFilePath(final String referenceUri)
    {
        if (currentMap != null)
        {
            return currentMap.getFilePath(referenceUri);
        }

        return "";
    }

    public final void selectFile(final String filename)
    {
        if (filename.length() > 0)
        {
            // released?
            if (currentMap != null)
            {
                // re-selection?
                if (filename.equals(currentFile))
                {
                    return;
                }
                else
                {
                    // The outgoing map is registered and saved under its own name before the
                    // switch. A later switch back then finds it in the registry instead of loading
                    // it again.
                    if ((currentFile != null) && (currentFile.length() > 0))
                    {
                        // register current resource data
                        registerMap(currentFile, currentMap);
                        // persist current data to storage
                        persistFile(currentFile);
                    }
                }
            }

            // Merging happens only when no file was selected yet. That carries items gathered
            // before the first selection into the chosen file's map, while later switches keep
            // each file's items apart.
            switchToFile(filename, currentFile == null  || currentFile.length() == 0);
        }
    }

    private void persistFile(final String filename)
    {
        saveMap(filename, currentMap);
    }

    /**
     * Initiates a new download of the resource referenced by the URI.
     *
     * @param referenceUri the URI of resource to initiate download
     * @param overwrite <code>true</code> if cached file must be overwritten if present, <code>false</code> for reusing cache file
     * @return true if the request was handled and false otherwise
     */
    public final boolean startDownload(final String referenceUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        // there is another download pending for this uri?
        if (isPending(referenceUri))
        {
            // ignore repeated request
            return true;
        }

        // creates starting notification sent while service is being called
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // register an additional download
        activeDownloads++;
        // All downloads share one notification id, so the progress updates from the receiver
        // replace this notification rather than adding new ones. activeDownloads counts the calls
        // that reach this point, and each owned download that ends, or a call that starts none,
        // lowers it. The service leaves foreground only when the count is back at zero.
        startForeground(R.id.audio_download_notification, notification);

        // get the current item map
        AudioCacheMap map = this.currentMap;
        if (map != null)
        {
            // uri valid?
            if ((referenceUri != null) && (referenceUri.length() > 0))
            {
                // overwrite file is not requested and resource is cached and file exists?
                if (!overwrite && map.isCached(referenceUri))
                {
                    // we have that file in the cache, return it immediately
                    final String filepath = map.getFilePath(referenceUri);
                    final boolean exists = new File(filepath).exists();

                    // file path exists?
                    if (exists)
                    {
                        map.setStatus(referenceUri, CacheItem.Status.READY);

                        // broadcast that the file is already downloaded
                        broadcastRedundantRequest(referenceUri, filepath);
                        // A cache hit also returns true, but the caller gets ALREADY_IN_CACHE
                        // instead of DOWNLOADED. No download was started, so the count taken
                        // above is released.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            stopForeground(true);
                        }
                        return true;
                    }
                }

                // cache ready to create files?
                if (CacheUtils.isReady())
                {
                    // mark item as queued for download
                    map.setStatus(referenceUri, CacheItem.Status.QUEUED);

                    // create cache folder
                    new File(map.getDirectory()).mkdirs();
                    // create a new file output in cache folder

                    final String outputFilepath = map.createFilePath(referenceUri);
                    // The path is stored in the map before the downloader starts, so getFilePath
                    // already answers for a queued item.
                    map.setFilePath(referenceUri, outputFilepath);

                    // creates a new intent to start the download service
                    final Intent serviceIntent = new Intent(this, FileDownloader.class);

                    //
                    //   FROM_URI             = input audio resource reference
                    //   TO_PATH              = output file path
                    //   ACCEPT_HEADER        = accepted MIME types of the resource downloaded
                    //   AUTOPLAY             = <true> to signal download handler to start resource playback
                    //   AUDIO_CACHE_FILENAME = name of file with current cache map
                    //   TIMESTAMP            = time of the request
                    //

                    serviceIntent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI", referenceUri);
                    serviceIntent.putExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH", map.getFilePath(referenceUri));
                    serviceIntent.putExtra("com.dalritec.ringtonemobillelagendes.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.dalritec.ringtonemobillelagendes.extra.AUTOPLAY", autoplay);
                    // The downloader echoes this name back on its broadcasts, and the receiver
                    // compares it with currentFile. A download that finishes after the user
                    // selected another file is therefore handed to AudioCacheUpdater instead of
                    // the new current map.
                    serviceIntent.putExtra("com.dalritec.ringtonemobillelagendes.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                    serviceIntent.putExtra("com.dalritec.ringtonemobillelagendes.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null)
                        serviceIntent.putExtra("com.dalritec.ringtonemobillelagendes.extra.AUTOPLAY_INTENT", autoplayIntent);

                    // do not overwrite existing file
                    serviceIntent.putExtra("com.dalritec.ringtonemobillelagendes.extra.OVERWRITE", false);

                    // do not accept HTML output
                    final ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    serviceIntent.putStringArrayListExtra("com.dalritec.ringtonemobillelagendes.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                    // start download service
                    startService(serviceIntent);

                    // From here until the download ends, repeated requests for this key return
                    // early at the isPending test.
                    addPending(referenceUri);
                    return true;
                }
            }
        }

        // Reached when there is no map, the key is null or empty, or the cache is not ready to
        // create files. No download was started, so the count taken above is released.
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    public final boolean download(final String referenceUri)
    {
        return startDownload(referenceUri, false, false, null);
    }

    /**
     * Cancel the resource download referenced by the URI.
     *
     * @param referenceUri the URI of resource to download cancel
     */
    public final void cancelDownload(final String referenceUri)
    {
        AudioCacheMap map = this.currentMap;
        if (map != null)
        {
            if ((referenceUri != null) && (referenceUri.length() > 0))
            {
                final CacheItem.Status status = map.getStatus(referenceUri);
                // Only queued or running downloads are cancelled. The bookkeeping happens when the
                // downloader answers with CANCELLED, not here.
                if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
                {
                    // cancels download in service
                    final Intent intent = new Intent("com.dalritec.ringtonemobillelagendes.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI", referenceUri);
                    intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Deletes the file referenced by the URI.
     *
     * @param referenceUri the URI of resource to delete associated file from the cache
     * @return <code>true</code> if the item is cached and its deletion was handled, <code>false</code> otherwise
     */
    public final boolean deleteItem(final String referenceUri)
    {
        // Returns false when the cache is not ready or the key is not cached. A cached key with no
        // stored path still returns true without changing anything.
        if ((currentMap != null) && (referenceUri != null) && (referenceUri.length() > 0) && CacheUtils.isReady())
        {
            if (currentMap.isCached(referenceUri))
            {
                // obtains file path from download metadata, if available
                final String filePath = currentMap.getFilePath(referenceUri);

                if ((filePath != null) && (filePath.length() > 0))
                {
                    //
                    // delete files from outside main thread (called from delete task)
                    //

                    if ((new File(filePath)).exists())
                    {
                        // The file is deleted off the main thread, and the flag and status change
                        // only in the callback after success. True is returned as soon as the task
                        // is queued. The callback changes the map that held the item, even after
                        // a switch of files or the end of the service.
                        final AudioCacheMap map = currentMap;
                        new FileDeleteTask((boolean success) -> {
                            if (success)
                            {
                                map.setFlag(referenceUri, false);
                                // update resource status
                                map.setStatus(referenceUri, CacheItem.Status.READY);
                                broadcastDeleted(referenceUri, filePath);
                            }

                            else
                                broadcastErrorFor(referenceUri, getString(R.string.unable_to_delete_file, filePath));

                        }).execute(filePath);

                        return true;
                    }
                    else
                    {
                        // A cached key whose file is already gone is reset at once, on this
                        // thread.
                        currentMap.setFlag(referenceUri, false);
                        currentMap.setStatus(referenceUri, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Obtains information about a cache item.
     *
     * @param key name of resource
     * @return the CacheItem object associated to the resource name used as a key
     */
    public final CacheItem getItem(final String key)
    {
        // Without a map, an empty item is returned rather than null.
        if (currentMap != null)
            return currentMap.getItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean containsItem(final String key)
    {
        if (currentMap != null)
            return currentMap.containsItem(key);
        else
            return false;
    }

    public final void setItemStatus(final String key, final CacheItem.Status status)
    {
        if (currentMap != null)
            currentMap.setStatus(key, status);
    }

    public final void setItemFlag(final String key, final boolean flag)
    {
        if (currentMap != null)
            currentMap.setFlag(key, flag);
    }

    public final void setItemProgress(final String key, final int progress)
    {
        if (currentMap != null)
            currentMap.setProgress(key, progress);
    }

    /**
     * The {@link FileDownloaderReceiver} is a broadcast listener of service events.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Constructor.
         */
        public FileDownloaderReceiver()
        {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String cacheName = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.AUDIO_CACHE_FILENAME");
            // A broadcast is handled for the current map when its cache name matches currentFile,
            // or, in each branch, when the current map already holds the key. currentMap is set
            // here because onDestroy unregisters this receiver before clearing it.
            final boolean isCurrent = ((cacheName != null) && cacheName.equals(currentFile));

            // is a downloading broadcast?
            if ("com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String referenceUri = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI");
                // valid uri?
                if ((referenceUri != null) && (referenceUri.length() > 0))
                {
                    // is file for the current cache map?
                    if (isCurrent || currentMap.containsItem(referenceUri))
                    {
                        final String outputFilepath = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH");

                        // updates the download status of the download to DOWNLOADING
                        // and stores it as pending.
                        currentMap.setStatus(referenceUri, CacheItem.Status.DOWNLOADING);
                        // Adding the key here also covers downloads this instance did not queue,
                        // so their DOWNLOADED result counts as owned. The clamp at zero below
                        // keeps activeDownloads from going negative in that case.
                        addPending(referenceUri);

                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.dalritec.ringtonemobillelagendes.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI", referenceUri);
                        downloadingIntent.putExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH", outputFilepath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String referenceUri = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI");

                // valid uri?
                if ((referenceUri != null) && (referenceUri.length() > 0))
                {
                    // is file for the current cache map?
                    if (isCurrent || currentMap.containsItem(referenceUri))
                    {
                        final String filePath = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH");

                        // set flag and update resource status
                        currentMap.setFlag(referenceUri, true);
                        currentMap.setStatus(referenceUri, CacheItem.Status.DOWNLOADED);

                        // autoplay signaled?
                        boolean autoplay = intent.getBooleanExtra("com.dalritec.ringtonemobillelagendes.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalritec.ringtonemobillelagendes.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }

                                // non-critical exception
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // download owned by this service instance?
                        boolean owner = (isCurrent || isPending(referenceUri));

                        // removes from pending list
                        if (pendingDownloads != null)
                        {
                            // Removal must stay after the owner test above. Removing first would
                            // make isPending false, and a download that belongs to another cache
                            // file would then no longer lower activeDownloads.
                            pendingDownloads.remove(referenceUri);

                            // if all pending downloads ended?
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(referenceUri, filePath);

                        // is file owned by current process instance?
                        if (owner)
                        {
                            // register completion of one download
                            activeDownloads--;

                            //
                            // if no other downloads are running, stop service
                            //

                            if (activeDownloads <= 0)
                            {
                                // reset to zero for safety
                                activeDownloads = 0;
                                // Saving here picks up the status changes made during the
                                // downloads, once the last one ends.
                                persistIfChanged();

                                // leave foreground and remove the notification
                                stopForeground(true);
                            }
                        }

                    }

                    // is not file for the current cache map?
                    if (!isCurrent)
                    {
                        // A result for another cache file is written into that file through
                        // AudioCacheUpdater, even when the current map also holds the key and was
                        // updated above. If the name, key or path is missing, the result is
                        // dropped without notice.
                        final String filePath = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH");

                        //
                        // Update shared cache keys file using the AudioCacheUpdater service.
                        //

                        // cache name and file made valid?
                        if ((cacheName == null) || cacheName.isEmpty())
                            return;

                        if ((referenceUri == null) || referenceUri.isEmpty())
                            return;

                        if ((filePath == null) || filePath.isEmpty())
                            return;

                        // create updater service intent
                        final Intent updaterIntent = new Intent("com.dalritec.ringtonemobillelagendes.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        // push download data to save from here
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());

                        // name of file used for cache
                        updaterIntent.putExtra("com.dalritec.ringtonemobillelagendes.extra.AUDIO_CACHE_FILENAME", cacheName);
                        // input as URI
                        updaterIntent.putExtra("com.dalritec.ringtonemobillelagendes.extra.KEY", referenceUri);
                        // output as absolute path
                        updaterIntent.putExtra("com.dalritec.ringtonemobillelagendes.extra.PATH", filePath);

                        // start updater service in foreground
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

                // The DOWNLOADED branch returns here, so none of the later action tests run. The
                // DOWNLOADING branch above falls through, which changes nothing because the action
                // tests exclude each other.
                return;
            }
            // updates the progress notification with the downloaded file name
            if ("com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String referenceUri = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI");
                // valid uri?
                if ((referenceUri != null) && (referenceUri.length() > 0))
                {
                    // is file for the current cache map?
                    if (isCurrent || currentMap.containsItem(referenceUri))
                    {
                        // Both counts default to 0 when missing, and setProgress(0, 0, false)
                        // shows no bar. They are narrowed to int, so sizes above Integer.MAX_VALUE
                        // bytes (about 2.1 GB) wrap around.
                        final long downloadProgress = intent.getLongExtra("com.dalritec.ringtonemobillelagendes.extra.PROGRESS_BYTES", 0);
                        final long downloadTotal = intent.getLongExtra("com.dalritec.ringtonemobillelagendes.extra.TOTAL_BYTES", 0);

                        String filepath = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH");
                        if (filepath == null)
                            filepath = "";

                        // parse file path to extract filename only
                        int slash = filepath.lastIndexOf('/');
                        if (slash < 0)
                            slash = filepath.lastIndexOf('\\');

                        final String filename;

                        // Only the last path segment is shown: for "/x/y/a.mp3" slash is 4 and the
                        // text is "a.mp3". A backslash is looked for only when there is no '/',
                        // and a path with neither is shown whole.
                        if (slash >= 0)
                            filename = filepath.substring(slash + 1);
                        else
                            filename = filepath;

                        // show download progress
                        final Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) downloadTotal, (int) downloadProgress, false)
                            .build();

                        // Reposting with the same id as startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                return;

            }

            if ("com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String referenceUri = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI");
                // valid uri?
                if ((referenceUri != null) && (referenceUri.length() > 0))
                {
                    // is file for the current cache map?
                    if (isCurrent || currentMap.containsItem(referenceUri))
                    {
                        // mark current resource as cancelled
                        currentMap.setStatus(referenceUri, CacheItem.Status.CANCELLED);

                        // download owned by this service instance?
                        boolean owner = (isCurrent || isPending(referenceUri));

                        // is file owned by current process instance?
                        if (owner)
                        {
                            // removes from pending list
                            if (pendingDownloads != null)
                            {
                                // In the cancel and error branches the key leaves the pending set
                                // only for owned downloads. The DOWNLOADED branch removes it in
                                // every case.
                                pendingDownloads.remove(referenceUri);

                                // if all pending downloads ended?
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            // register completion of one download
                            activeDownloads--;

                            //
                            // if no other downloads are running, stop service
                            //

                            if (activeDownloads <= 0)
                            {
                                // reset to zero for safety
                                activeDownloads = 0;

                                // leave foreground and remove the notification
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

                return;
            }

            if ("com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String referenceUri = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI");
                // valid uri?
                if ((referenceUri != null) && (referenceUri.length() > 0))
                {
                    // is file for the current cache map?
                    if (isCurrent || currentMap.containsItem(referenceUri))
                    {
                        // mark current resource as failed
                        currentMap.setStatus(referenceUri, CacheItem.Status.ERROR);
                        final String errorMessage = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.ERROR_MESSAGE");

                        // A message from the downloader is forwarded in the FILE extra. Without
                        // one, broadcastError sends an empty FILE.
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            // broadcast a failure message with the error message
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dalritec.ringtonemobillelagendes.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }

                        else
                            broadcastError();

                        // download owned by this service instance?
                        boolean owner = (isCurrent || isPending(referenceUri));

                        // is file owned by current process instance?
                        if (owner)
                        {
                            // removes from pending list
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(referenceUri);

                                // if all pending downloads ended?
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            // register completion of one download
                            activeDownloads--;

                            //
                            // if no other downloads are running, stop service
                            //

                            if (activeDownloads <= 0)
                            {
                                // reset to zero for safety
                                activeDownloads = 0;

                                // leave foreground and remove the notification
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The {@link AudioCacheSaverReceiver} is a broadcast listener of service events.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        public AudioCacheSaverReceiver()
        {
            super();
        }

        /**
         * Handles the saver service results: reports them and continues
         * with loading the next file, if one is waiting.
         *
         * @param context the Context to run
         * @param intent the Intent to handle
         */
        @Override
        public final void onReceive(android.content.Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dalritec.ringtonemobillelagendes.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // Results for a name other than savingFile are ignored, so replies to an older
                // save cannot clear the marker of the current one.
                final String filename = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME");
                // saved file request is being waiting to complete?
                if ((filename != null) && filename.equals(savingFile))
                {
                    // Only a successful save advances savedAt, to the time it started, so changes
                    // made while it ran still count. Cancel and error keep hasChanged true, so the
                    // next persist tries again.
                    savedAt = savingAt;

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dalritec.ringtonemobillelagendes.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // reset saving marker
                    savingFile = "";

                    // Whatever the outcome, a file waiting in nextFile is loaded once the save has
                    // finished.
                    if ((nextFile != null) && (nextFile.length() > 0))
                    {
                        // continue with next file to load on the chain
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }

            else if ("com.dalritec.ringtonemobillelagendes.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME");
                // saved file request is being waiting to complete?
                if ((filename != null) && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    // reset saving marker
                    savingFile = "";

                    if ((nextFile != null) && (nextFile.length() > 0))
                    {
                        // continue with next file to load on the chain
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }

            else if ("com.dalritec.ringtonemobillelagendes.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME");
                // saved file request is being waiting to complete?
                if ((filename != null) && filename.equals(savingFile))
                {
                    broadcastError();
                    // reset saving marker
                    savingFile = "";

                    if ((nextFile != null) && (nextFile.length() > 0))
                    {
                        // continue with next file to load on the chain
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * The {@link AudioCacheLoaderReceiver} is a broadcast listener of service events.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        public AudioCacheLoaderReceiver()
        {
            super();
        }

        /**
         * Handles the loader service results: switches to the loaded data, or merges
         * it into the current map and deletes the loaded file when merging was requested.
         *
         * @param context the Context to run
         * @param intent the Intent to handle
         */
        @Override
        public final void onReceive(android.content.Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dalritec.ringtonemobillelagendes.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0))
                {
                    boolean autoMerge = intent.getBooleanExtra("com.dalritec.ringtonemobillelagendes.extra.MERGE_AND_DELETE", false);
                    if (autoMerge)
                    {
                        boolean merged = false;

                        //
                        // Merge data loaded with the audio data already saved on the main thread.
                        //

                        boolean canMerge = !filename.equals(currentFile);
                        // Merge mode applies only to files other than the current one. The current
                        // items are merged into the loaded map, which then becomes current and is
                        // registered under currentFile. The loaded file is then deleted, flagged
                        // as not found, and its own registry entry dropped. If no map was
                        // registered for that name, nothing changes and no LOADED is sent.
                        if (canMerge)
                        {
                            // reuses cached map without clear
                            AudioCacheMap cachedMap = AudioCacheService.findMap(filename);

                            // candidate resource data valid?
                            if (cachedMap != null)
                            {
                                // set target object listeners
                                cachedMap.mapListener = mapListener;
                                cachedMap.itemListener = itemListener;

                                // reused target is different that current?
                                if (cachedMap != currentMap)
                                {
                                    // current items not null?
                                    if (currentMap != null)
                                        // merge current items into the loaded map
                                        cachedMap.mergeFrom(currentMap);
                                }

                                // assign new target
                                currentMap = cachedMap;
                                // register loaded data under the current file
                                AudioCacheService.registerMap(currentFile, currentMap);

                                //
                                // delete loaded file
                                //

                                final File file = getFileStreamPath(filename);
                                final String absolutePath = file.getAbsolutePath();

                                // file exits?
                                if (file.exists())
                                {
                                    // The result of this deletion is not checked. The not-found
                                    // flag below keeps the file from being loaded again either
                                    // way.
                                    new FileDeleteTask((boolean result) -> {}).execute(absolutePath);
                                }

                                // mark current file as not found on future attempt to load
                                markNotFound(AudioCacheService.this, filename);

                                // remove non-current cached map used in data merge. The merged
                                // map stays reachable through the currentFile entry registered
                                // above. Only the name of the merged-away file leaves the registry.
                                if (mapRegistry != null)
                                    mapRegistry.remove(filename);

                                merged = true;
                            }
                        }

                        if (merged)
                        {
                            // Stamping changedAt makes hasChanged true, so the merged data is
                            // saved under the current file on the next persist.
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // file loaded equal to current required?
                        if (filename.equals(currentFile))
                        {
                            // switch to the loaded map, merging current data
                            switchToFile(filename, true);

                            // current as next?
                            if (filename.equals(nextFile))
                            {
                                // reset next field
                                nextFile = "";
                            }

                            // A load counts as a change, so the loaded and merged data is saved
                            // back on the next persist.
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // reset loading marker
                            loadingFile = "";
                        }
                    }
                }
            }

            else if ("com.dalritec.ringtonemobillelagendes.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME");
                // loaded file request is being waiting to complete?
                if ((filename != null) && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    // reset loading marker
                    loadingFile = "";
                }
            }

            else if ("com.dalritec.ringtonemobillelagendes.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME");

                boolean autoMerge = intent.getBooleanExtra("com.dalritec.ringtonemobillelagendes.extra.MERGE_AND_DELETE", false);
                if (autoMerge)
                {
                    // In merge mode loadingFile was never set, so only the not-found flag is
                    // recorded. requestLoad skips this name from now on.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // loaded file request is being waiting to complete?
                if ((filename != null) && filename.equals(loadingFile))
                {
                    broadcastError();
                    // reset loading marker
                    loadingFile = "";
                }
            }

            else if ("com.dalritec.ringtonemobillelagendes.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME");

                // auto-merge request?
                boolean autoMerge = intent.getBooleanExtra("com.dalritec.ringtonemobillelagendes.extra.MERGE_AND_DELETE", false);
                // A failed merge load is not flagged as not found, so a later requestLoad tries
                // the same file again.
                if (autoMerge)
                {
                    return;
                }

                // loaded file request is being waiting to complete?
                if ((filename != null) && filename.equals(loadingFile))
                {
                    broadcastError();
                    // reset loading marker
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * The {@link AudioCacheUpdaterReceiver} is a broadcast listener of service events.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        public AudioCacheUpdaterReceiver()
        {
            super();
        }

        /**
         * Handles the updater service results for downloads of other cache files.
         *
         * @param context the Context to run
         * @param intent the Intent to handle
         */
        @Override
        public final void onReceive(android.content.Context context, Intent intent)
        {
            final String action = intent.getAction();

            // These are AudioCacheUpdater results for downloads of other cache files. A pending
            // key ends its download here, just like an owned DOWNLOADED result. A key that is not
            // pending is still announced as downloaded, so item views can refresh.
            if ("com.dalritec.ringtonemobillelagendes.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // input as URI
                final String referenceUri = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.KEY");
                // output as absolute path
                final String outputFilepath = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.PATH");
                // signals auto-play in file service?
                boolean autoplay = intent.getBooleanExtra("com.dalritec.ringtonemobillelagendes.extra.AUTOPLAY", false);

                // valid uri?
                if ((referenceUri != null) && (referenceUri.length() > 0))
                {
                    // Autoplay is fired here for downloads whose result went through the updater;
                    // a cancelled PendingIntent is ignored.
                    if (autoplay)
                    {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalritec.ringtonemobillelagendes.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }

                            // non-critical exception
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // is pending file?
                    if (isPending(referenceUri))
                    {
                        // removes from pending list
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(referenceUri);

                            // if all pending downloads ended?
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(referenceUri, outputFilepath);

                        // register completion of one download
                        activeDownloads--;

                        //
                        // if no other downloads are running, stop service
                        //

                        if (activeDownloads <= 0)
                        {
                            // reset to zero for safety
                            activeDownloads = 0;

                            // leave foreground and remove the notification
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }

                    // is not pending file?
                    else
                    {
                        // broadcast downloaded, to allow item status update
                        broadcastDownloaded(referenceUri, outputFilepath);
                    }
                }
            }

            else if ("com.dalritec.ringtonemobillelagendes.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // input as URI
                final String referenceUri = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.KEY");

                // valid uri?
                if ((referenceUri != null) && (referenceUri.length() > 0))
                {
                    // is pending file?
                    if (isPending(referenceUri))
                    {
                        // removes from pending list
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(referenceUri);

                            // if all pending downloads ended?
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // register completion of one download
                        activeDownloads--;

                        //
                        // if no other downloads are running, stop service
                        //

                        if (activeDownloads <= 0)
                        {
                            // reset to zero for safety
                            activeDownloads = 0;

                            // leave foreground and remove the notification
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.dalritec.ringtonemobillelagendes.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // input as URI
                final String referenceUri = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.KEY");
                // valid uri?
                if ((referenceUri != null) && (referenceUri.length() > 0))
                {
                    // is pending file?
                    if (isPending(referenceUri))
                    {
                        // removes from pending list
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(referenceUri);

                            // if all pending downloads ended?
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // register completion of one download
                        activeDownloads--;

                        //
                        // if no other downloads are running, stop service
                        //

                        if (activeDownloads <= 0)
                        {
                            // reset to zero for safety
                            activeDownloads = 0;

                            // leave foreground and remove the notification
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
