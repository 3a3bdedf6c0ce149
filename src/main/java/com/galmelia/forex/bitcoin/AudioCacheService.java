/*
 * Runs an Android service that keeps an in-memory map of cached audio items for one named index
 * file. It starts helper services to download audio and to save and load that index, then relays
 * their local broadcasts back to clients as AudioCache broadcasts. Requests arrive as action
 * intents in onStartCommand or as calls to public methods such as download, and lead to
 * downloadFile, deleteCachedFile, startSaving and startLoading. Four receivers registered in
 * onCreate take the helpers' results, update cacheMap, and adjust the pendingDownloads set and the
 * activeDownloads counter; the downloader and updater receivers leave foreground mode once that
 * counter reaches zero. Status changes stamp lastChangeMillis and confirmed saves stamp
 * lastSaveMillis, and comparing the two decides whether saveIfChanged writes the map, which
 * startSaving first places in a static registry keyed by file name.
 */
package com.galmelia.forex.bitcoin;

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

import com.galmelia.forex.bitcoin.CacheItem.CacheItemStatus;
import com.galmelia.forex.bitcoin.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// A service that handles downloading and caching audio files
public class AudioCacheService extends Service implements StatusHost {
    /**
     * Outer listener that mapStatusListener forwards each status change to after broadcasting it;
     * forwarding is skipped while it is null.
     */
    private StatusListener statusListener;
    /**
     * Name of the index file whose map is cacheMap, empty until setCurrentFile runs. SAVE_CACHE
     * and LOAD_CACHE fall back to it when their FILENAME extra is missing or empty, saveIfChanged
     * writes to it, and downloadFile tags each download with it so the downloader receiver can
     * tell whether a result belongs to the current map.
     */
    String currentFile = "";
    /**
     * Reports the outcome of a delete made by a map: success becomes a DELETED broadcast with the
     * key and path, failure an ERROR broadcast whose message names the path. setCurrentFile and
     * mergeAndDelete attach it to the maps they adopt, and it is detached again when a map is
     * dropped.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastError(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Field initializers run in textual order, so mapDeleteListener above is already set when this
     * first map is built; mapStatusListener is declared further down and is therefore attached in
     * onCreate instead of here.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Names of the index file being loaded, being saved, or waiting to load. Only queuedFile is
     * initialized here; loadingFile and savingFile start as null and become empty strings in
     * onCreate. An empty string means no operation of that kind is running, and startLoading and
     * startSaving compare against these names to avoid starting the same file twice.
     */
    private String loadingFile, savingFile, queuedFile = "";
    /**
     * Wall-clock times of the latest status change and the latest confirmed save;
     * hasUnsavedChanges compares them.
     */
    private long lastChangeMillis, lastSaveMillis;
    /**
     * Source URIs of downloads that were started and have not yet finished, been cancelled or
     * failed. Created lazily and set back to null whenever it becomes empty, so every reader
     * checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads holding the service in the foreground. downloadFile raises it, and each
     * early exit there and each final result lowers it; reaching zero saves pending changes and
     * calls stopForeground. Each decrement clamps it at zero, so an extra result never leaves it
     * negative.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Registry of maps by index file name, shared by all instances of the service and created on
     * the first registration. It is a ConcurrentHashMap, so lookups and updates from different
     * threads need no extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // Used for sending status broadcasts back to clients
    LocalBroadcastManager broadcastManager;

    /**
     * Returning true asks the system to call onRebind rather than onBind when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver below is registered, because all four are registered
        // with this same local broadcast manager and every broadcast the service sends goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService (NOTIFICATION_SERVICE);
        // Register the notification channel with the notification manager.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id audio_cache must match the one used in getNotificationBuilder. Low
            // importance, secret lockscreen visibility and no badge, lights or vibration keep the
            // download notification quiet; channels exist only from Android O on, hence the
            // version check.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Initialize the cache if necessary
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapDeleteListener);
        // The AudioCacheService itself will pass on the status changes to its own clients, so we tell the cache to
        // use our internal listener (which will then notify our clients)
        cacheMap.statusListener = mapStatusListener;
        // Each receiver is created and registered once and set back to null in onDestroy, so these
        // null checks keep a receiver from being registered twice. This filter takes the five
        // FileDownloader broadcasts that FileDownloaderReceiver handles.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galmelia.forex.bitcoin.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galmelia.forex.bitcoin.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galmelia.forex.bitcoin.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galmelia.forex.bitcoin.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galmelia.forex.bitcoin.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galmelia.forex.bitcoin.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galmelia.forex.bitcoin.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galmelia.forex.bitcoin.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset here because the field declaration leaves savingFile null, and both
            // startSaving and the saver receiver compare file names against it.
            savingFile = "";
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galmelia.forex.bitcoin.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galmelia.forex.bitcoin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galmelia.forex.bitcoin.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galmelia.forex.bitcoin.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Same reset for loadingFile, which startLoading and the loader receiver compare
            // against.
            loadingFile = "";
        }

        // This receiver handles the results of the requests that requestUpdate sends for downloads
        // tagged with an index other than the current one.
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galmelia.forex.bitcoin.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galmelia.forex.bitcoin.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galmelia.forex.bitcoin.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no late helper broadcast reaches code that
        // reads cacheMap after it is cleared below.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs before cacheMap is set to null because startSaving does nothing with a
        // null map; startSaving registers the map under currentFile, so the saver can still reach
        // it after this service lets go.
        saveIfChanged();
        if(cacheMap != null) {
            // Detaching both listeners keeps the map, which may stay in the static registry, from
            // calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This gets called for each incoming individual internal call (e.g. download #1 and download #2 coming quickly
        // will result in 2 passes through this method, serializing their processing)
        String action = intent.getAction();
        // Dispatches on the action: START and SET_ITEM only make sure the service is running,
        // while SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE lead to saveCache, startLoading,
        // downloadFile and deleteCachedFile. Unknown actions are ignored.
        if(action.equals("com.galmelia.forex.bitcoin.AudioCache.action.START")) {
            // Nothing to do
        } else if(action.equals("com.galmelia.forex.bitcoin.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if both are empty the name
            // stays empty and startSaving then does nothing.
            if((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last confirmed save; without it the map is written regardless of changes.
            if(!intent.getBooleanExtra("com.galmelia.forex.bitcoin.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(fileName);
        } else if(action.equals("com.galmelia.forex.bitcoin.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            // Same fallback as for saving; an empty name, or a name already being loaded, makes
            // startLoading do nothing.
            startLoading(fileName);
        } else if(action.equals("com.galmelia.forex.bitcoin.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if(action.equals("com.galmelia.forex.bitcoin.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.galmelia.forex.bitcoin.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galmelia.forex.bitcoin.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galmelia.forex.bitcoin.extra.AUTOPLAY_INTENT");
            // OVERWRITE and AUTOPLAY default to false when their extras are missing, and
            // AUTOPLAY_INTENT may be null.
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.galmelia.forex.bitcoin.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FROM_URI"));
        }

        // Don't let the system recreate the service with a null intent
        return START_NOT_STICKY;
    }

    /**
     * When a status change is newer than the last completed save, the current map is written to
     * currentFile. Nothing is started if currentFile
     * is empty or a save of that name is already running.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Writes the current map under the given name without checking for unsaved changes; callers
     * wanting that check go through saveIfChanged or the ONLY_IF_CHANGED extra.
     */
    final void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    private void startSaving(String fileName, AudioCacheMap map) {
        // Skips an empty name, a null map, and a name that already has a save running; savingFile
        // is cleared again only by the saver receiver or onDestroy.
        if(fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // Registering first puts the map into the registry before the saver, which receives
            // only the file name, is started.
            registerCacheMap(fileName, map);

            saverIntent.putExtra("com.galmelia.forex.bitcoin.extra.FILENAME", fileName);
            // Set before the saver starts so that its SAVED, CANCELLED or ERROR broadcast can be
            // matched against this name.
            savingFile = fileName;
            // ContextCompat starts it as a foreground service on Android O and later, and as a
            // plain service before that.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    final void startLoading(String fileName) {
        // A different name replaces loadingFile, so the loader receiver's CANCELLED,
        // FILE_NOT_FOUND and ERROR branches then ignore results for the earlier name.
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.galmelia.forex.bitcoin.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(loaderIntent);
            // Starting the queued file here removes it from the queue, so the saver receiver does
            // not load it a second time.
            if(fileName.equals(queuedFile))
                queuedFile = "";
        }
    }

    // Keeps track of cache maps belonging to different audio cache filenames
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        // Empty or null names are ignored. A non-null map replaces any map under the same name,
        // and a null map removes the entry, which is how unloadFile drops a file.
        if(fileName != null && fileName.length() > 0) {
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if(map != null)
                cacheMaps.put(fileName, map);
            else
                cacheMaps.remove(fileName);
        }
    }

    // Returns the cache map belonging to the given audio cache filename, or null if the name is not known
    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for an empty name, before the first registration, or for an unknown name.
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    final void setCurrentFile(String fileName, boolean mergeWithCurrent) {
        // Example: with current map A and fileName b registered as map B and mergeWithCurrent
        // true, A loses its listeners, B gains them, B.merge(A) is called and B becomes cacheMap.
        // If b is not registered, a new empty map is registered under b and a load of b is
        // started, whose result arrives later through the loader receiver.
        AudioCacheMap currentMap = getCacheMap(fileName);
        if(cacheMap != null && cacheMap != currentMap) {
            // The previous map may stay registered under its own name; it stops reporting here.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if(currentMap == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(fileName, cacheMap);
            startLoading(fileName);
        } else {
            currentMap.deleteListener = mapDeleteListener;
            currentMap.statusListener = mapStatusListener;
            if(mergeWithCurrent && cacheMap != null && currentMap != cacheMap)
                currentMap.merge(cacheMap);
            cacheMap = currentMap;
        }
        // currentFile changes only after the map swap, and downloads started from now on are
        // tagged with the new name.
        currentFile = fileName;
    }

    private boolean hasUnsavedChanges() {
        // Example: a change at time 1000 and a save at 900 gives true; once SAVED arrives and
        // stamps 1500 it is false until the next status change. Both fields start at zero, so a
        // fresh service reports no unsaved changes.
        return lastChangeMillis > lastSaveMillis;
    }

    private void markPending(String fromUri) {
        // A set, so marking the same URI again adds nothing; it is created on first use.
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        // False for a null URI or when nothing is pending, so callers need no null checks of their
        // own.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    // Convenience method for downloading
    public final boolean download(String fromUri) {
        // Downloads without overwrite, autoplay or autoplay intent, returning whatever
        // downloadFile returns.
        return downloadFile(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so the first foreground notification and later progress updates
        // come from one builder; each use sets the content text, and for progress the bar, before
        // building.
        if(notificationBuilder == null) {
            // The notification shown while the service runs in the foreground for downloading
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))     // required
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)   // required
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started; false when there is no map, the URI is null or empty, or no connection
     * is available. A pending URI returns before the counter or foreground state is touched, so
     * duplicate requests leave activeDownloads unchanged.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Ignore attempts to queue up the same URI more than once
        if(isPending(fromUri))
            return true;

        // Foreground mode starts before any check, and every path below that ends up starting
        // nothing lowers the counter again.
        Notification noti = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, noti);

        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, an entry that already has a path is reused only if its file
            // still exists; a missing file falls through to a new download.
            if(!overwrite && cacheMap.hasFile(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                // Consider it being already in the cache, but only if the file is present on the device
                if(new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItemStatus.READY);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.galmelia.forex.bitcoin.AudioCache.broadcast.ALREADY_IN_CACHE");
                    resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.galmelia.forex.bitcoin.extra.FROM_URI", fromUri);
                    resultIntent.putExtra("com.galmelia.forex.bitcoin.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(resultIntent);

                    // Nothing is downloaded, so leave foreground mode again
                    activeDownloads--;
                    // Example: with one other download running the counter goes 1, 2, 1 and the
                    // service stays in the foreground; with none it returns to zero, changes are
                    // saved and the notification is removed.
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // Without a connection nothing is queued and the request ends in the fallthrough
            // below, returning false.
            if(ConnectivityChecker.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItemStatus.QUEUED);
                // Creates the cache directory when needed so the downloader has somewhere to
                // write.
                new File(cacheMap.getDirectory()).mkdirs();

                // Create the filename for downloading
                String tempFilePath = cacheMap.newFilePath(fromUri);
                // A fresh path is generated and stored in the map before the downloader starts,
                // and the intent reads it back from the map.
                cacheMap.setFilePath(fromUri, tempFilePath);

                Intent dlintent = new Intent(this, FileDownloader.class);
                dlintent.putExtra("com.galmelia.forex.bitcoin.extra.FROM_URI", fromUri);
                dlintent.putExtra("com.galmelia.forex.bitcoin.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                // We only want to download files that can be interpreted as audio
                dlintent.putExtra("com.galmelia.forex.bitcoin.extra.ACCEPT_HEADER", "audio/*");
                dlintent.putExtra("com.galmelia.forex.bitcoin.extra.AUTOPLAY", autoplay);
                // Pass on the current audio cache filename, so when the download is done,
                // the right cache map can be updated
                dlintent.putExtra("com.galmelia.forex.bitcoin.extra.AUDIO_CACHE_FILENAME", currentFile);
                // TIMESTAMP records when the request was made and travels to the downloader with
                // the other extras.
                dlintent.putExtra("com.galmelia.forex.bitcoin.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    dlintent.putExtra("com.galmelia.forex.bitcoin.extra.AUTOPLAY_INTENT", autoplayIntent);
                // OVERWRITE sent to the downloader is false whatever the caller passed; the
                // caller's flag only decides above whether an existing file is reused.
                dlintent.putExtra("com.galmelia.forex.bitcoin.extra.OVERWRITE", false);
                // Add some mime types the server may return that we won't be able to play
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                dlintent.putStringArrayListExtra("com.galmelia.forex.bitcoin.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(dlintent);
                // Marking after startService means a repeated request for this URI now returns
                // early through isPending.
                markPending(fromUri);
                return true;
            }
        }
        // Nothing was started, so leave foreground mode again
        activeDownloads--;
        // Reached when there is no map, the URI is null or empty, or there is no connection; the
        // increment made above is undone as on the already-cached path.
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Returns false when there is no map, the URI is empty, there is no connection, or the map has
     * no file for it; otherwise true, including when the stored path is empty or the file is
     * already gone. An existing file is deleted in the background and the outcome reported later
     * as DELETED or ERROR, while a missing file only resets the entry without any broadcast.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if(cacheMap != null && fromUri != null && fromUri.length() > 0)
            if(ConnectivityChecker.isAvailable() && cacheMap.hasFile(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                if(path != null && path.length() > 0) {
                    File f = new File(path);
                    if(f.exists()) {
                        // Delete the file in the background
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback() {
                            @Override
                            public final void onResult(boolean result) {
                                // Runs after the background delete, so it uses whatever cacheMap
                                // is current at that time, none once the service is destroyed.
                                if(result) {
                                    if(cacheMap != null) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        // Explicitly mark the item as ready
                                        cacheMap.setStatus(fromUri, CacheItemStatus.READY);
                                    }
                                    broadcastDeleted(fromUri, path);
                                } else
                                    broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        // The delete starts here and this method returns true before its result is
                        // known.
                        task.execute(new String[]{path});
                    } else {
                        // The file is missing from the file system, clean up the cache map for good measure
                        cacheMap.setDownloaded(fromUri, false);
                        // Explicitly mark the item as ready
                        cacheMap.setStatus(fromUri, CacheItemStatus.READY);
                    }
                }
                return true;
            }
        return false;
    }

    /**
     * Without a map callers get CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String key) {
        if(cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    /**
     * isLoaded asks whether the map has an item for the URI, hasEntry whether it has a file for
     * it; both are false without a map.
     */
    public final boolean isLoaded(String fromUri) {
        if(cacheMap != null)
            return cacheMap.hasItem(fromUri);
        else
            return false;
    }

    public final boolean hasEntry(String fromUri) {
        if(cacheMap != null)
            return cacheMap.hasFile(fromUri);
        else
            return false;
    }

    /**
     * These setters do nothing when there is no map, for example after onDestroy.
     */
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if(cacheMap != null)
            cacheMap.setDownloaded(fromUri, downloaded);
    }

    public final void setProgress(String fromUri, int progress) {
        if(cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public final void setStatus(String fromUri, CacheItemStatus status) {
        if(cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    /**
     * Returns an empty string instead of null when there is no map.
     */
    public final String getFilePath(String fromUri) {
        if(cacheMap != null)
            return cacheMap.getFilePath(fromUri);
        else
            return "";
    }

    /**
     * Drops a file's map from memory; it no longer reports to this service. While a save of that
     * file runs, the map stays registered, since AudioCacheSaver finds it by name.
     */
    final void unloadFile(String fileName) {
        // An unregistered name gives a null map, so only the registry is touched, and removing an
        // absent entry changes nothing. fileName must not be null, since equals is called on it
        // below.
        AudioCacheMap map = getCacheMap(fileName);
        if(map != null) {
            map.statusListener = null;
            map.deleteListener = null;
        }
        if(!fileName.equals(savingFile))
            registerCacheMap(fileName, null);
    }

    // An item's stored path (its file's name in the cache folder) as the file on this device
    final String getLocalPath(String path) {
        // Example: with directory /cache/audio and path clip.mp3 this returns
        // /cache/audio/clip.mp3; without a map it returns an empty string.
        if(cacheMap != null)
            return new File(cacheMap.getDirectory(), path).getPath();
        else
            return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this service.
        return new LocalBinder<>(this);
    }

    /// Broadcasters

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Each broadcaster wraps its data in an AudioCache intent with the default category and
        // sends it through the local broadcast manager, so only receivers inside this app process
        // get it.
        Intent intent = new Intent();
        intent.setAction("com.galmelia.forex.bitcoin.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmelia.forex.bitcoin.extra.FROM_URI", fromUri);
        intent.putExtra("com.galmelia.forex.bitcoin.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.galmelia.forex.bitcoin.AudioCache.broadcast.LOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmelia.forex.bitcoin.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.galmelia.forex.bitcoin.AudioCache.broadcast.CANCELLED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmelia.forex.bitcoin.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galmelia.forex.bitcoin.AudioCache.broadcast.DELETED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmelia.forex.bitcoin.extra.FROM_URI", fromUri);
        intent.putExtra("com.galmelia.forex.bitcoin.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastGenericError() {
        // Unlike broadcastError it carries an empty FILE and no ERROR_MESSAGE, so receivers must
        // cope with a missing message.
        Intent intent = new Intent();
        intent.setAction("com.galmelia.forex.bitcoin.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmelia.forex.bitcoin.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String fromUri, String errorMessage) {
        // The URI goes in the FILE extra, the same extra STATUS_CHANGE uses for the item name.
        Intent intent = new Intent();
        intent.setAction("com.galmelia.forex.bitcoin.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmelia.forex.bitcoin.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.galmelia.forex.bitcoin.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /// Listeners

    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItemStatus status) {
            // Stamping lastChangeMillis here is what makes hasUnsavedChanges true, so a status
            // change reported by an attached map leads to a save at the next saveIfChanged. The
            // change is then broadcast with the status enum's name and finally forwarded to
            // statusListener.
            lastChangeMillis = System.currentTimeMillis();
            // Broadcast it to inform potential parties to our AudioCacheService that changes have happened
            Intent intent = new Intent();
            intent.setAction("com.galmelia.forex.bitcoin.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galmelia.forex.bitcoin.extra.STATUS", status.name());
            intent.putExtra("com.galmelia.forex.bitcoin.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            // Inform our own listener that the cache changed
            if(statusListener != null)
                statusListener.onStatusChanged(filename, status);
        }
    };

    /**
     * Records, in a private preferences file named after this class and under the key notfound_
     * followed by the file name, that an index file was not found. apply writes in the background
     * and returns at once; null or empty names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if(prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Reads the key markNotFound writes; false for an empty name or an unmarked file. The name
     * must not be null, since its length is read directly.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if(filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(prefs != null)
                result = prefs.getBoolean("notfound_" + filename, false);
        }
        return result;
    }

    /**
     * Example: currentFile x with map X and filename y registered as Y: Y gets this service's
     * listeners, Y.merge(X) is called, Y becomes cacheMap and is registered under x, y's index
     * file is deleted if present, y is marked not found and removed from the registry. Returns
     * false and changes nothing when y equals x, is null or empty, or has no registered map.
     */
    private boolean mergeAndDelete(String filename) {
        boolean ret = false;

        // It makes no sense to use the current cache as a base for merging, nor to use null file names
        if(filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            // Get an existing cache map for values the path of which is about to be removed
            AudioCacheMap oldMap = getCacheMap(filename);
            if(oldMap != null) {
                // Rebind the map's events to the ones handled by this service
                oldMap.deleteListener = mapDeleteListener;
                oldMap.statusListener = mapStatusListener;
                // If there's a current cache map, merge it with the existing cache supplied for deleting
                if(oldMap != cacheMap && cacheMap != null)
                    oldMap.merge(cacheMap);
                cacheMap = oldMap;
                // Re-registering under currentFile replaces the previous entry, so the next save
                // of currentFile writes the merged map.
                registerCacheMap(currentFile, cacheMap);

                // Remove the index file from the context's file directory
                File indexFile = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete runs in the background and its result is not used.
                String indexFilePath = indexFile.getAbsolutePath();
                if(indexFile.exists()) {
                    // Delete the file in the background
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                        }
                    });
                    task.execute(new String[]{indexFilePath});
                }
                // Marked at once, so isMarkedNotFound reports the name even before the background
                // delete finishes.
                markNotFound(this, filename);
                // The cache map of this name is no longer needed, so remove it from the static map
                if(filename != null && filename.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(filename);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Sends a SET_DOWNLOADED request to AudioCacheUpdater only when the cache name, URI and path
     * are all non-empty; otherwise nothing is sent and no updater broadcast follows for this
     * download.
     */
    private void requestUpdate(String audioCacheFilename, String fromUri, String toPath, Intent originalIntent) {
        if(audioCacheFilename != null && !audioCacheFilename.isEmpty())
            if(fromUri != null && !fromUri.isEmpty())
                if(toPath != null && !toPath.isEmpty()) {
                    // Ask the AudioCacheUpdater to save the updated path in the given audio cache
                    Intent saveintent = new Intent("com.galmelia.forex.bitcoin.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
                    // Copy over extras from the original intent, e.g. the autoplay flags
                    if(originalIntent != null)
                        saveintent.putExtras(originalIntent.getExtras());
                    // Put after the copied extras, these three replace any values under the same
                    // keys from the original intent; the copy carries AUTOPLAY and AUTOPLAY_INTENT
                    // along with the request.
                    saveintent.putExtra("com.galmelia.forex.bitcoin.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    saveintent.putExtra("com.galmelia.forex.bitcoin.extra.KEY", fromUri);
                    saveintent.putExtra("com.galmelia.forex.bitcoin.extra.PATH", toPath);
                    ContextCompat.startForegroundService(this, saveintent);
                }
    }

    /**
     * Takes the part after the last forward slash, or after the last backslash when there is no
     * forward slash. Examples: /a/b/c.mp3 gives c.mp3, dir\x.mp3 gives x.mp3, a name without
     * separators comes back whole, and null gives an empty string.
     */
    private static String getFileName(String path) {
        String result = null;
        if(path != null) {
            int slash = path.lastIndexOf('/');
            if(slash < 0)
                slash = path.lastIndexOf('\\');
            if(slash >= 0)
                result = path.substring(slash + 1);
            else
                result = path;
        }
        return result != null ? result : "";
    }

    /// Event receivers

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch handles a result only when the download was tagged with currentFile or
            // the current map already has an item for the URI; other results are dropped, except
            // that a finished download for another index is still passed on through requestUpdate.
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.AUDIO_CACHE_FILENAME");
            // A null or different tag means the download was started while another index was
            // current.
            boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if("com.galmelia.forex.bitcoin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                    if(isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADING);

                        // Marking here keeps isPending true for the URI while it downloads,
                        // whatever started it.
                        markPending(fromUri);

                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.galmelia.forex.bitcoin.AudioCache.broadcast.DOWNLOADING");
                        resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.galmelia.forex.bitcoin.extra.FROM_URI", fromUri);
                        resultIntent.putExtra("com.galmelia.forex.bitcoin.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
            }

            if("com.galmelia.forex.bitcoin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.TO_PATH");
                        // Both the downloaded flag and the DOWNLOADED status are set on the
                        // current map.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADED);

                        // The autoplay intent is sent only when the downloader reports AUTOPLAY; a
                        // cancelled PendingIntent is ignored so the rest of the result still runs.
                        if(intent.getBooleanExtra("com.galmelia.forex.bitcoin.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galmelia.forex.bitcoin.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {

                                }
                            }
                        }

                        // Computed before the URI leaves the set, since isPending is false
                        // afterwards. Example: a download tagged with currentFile is counted down
                        // even if it is not pending, while one for another index counts down only
                        // if still pending.
                        boolean decrementCounter = isCurrentFile || isPending(fromUri);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        if(decrementCounter) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save any unsaved changes
                                saveIfChanged();
                                // Dismiss the foreground notification, and detach from foreground mode
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download tagged with another index, the updater is asked to store the
                    // path in that index's map; its SAVED broadcast then reaches the updater
                    // receiver, which counts the download out if it is still pending by then.
                    if(!isCurrentFile) {
                        // Ask AudioCacheUpdater to update the correct map
                        String toPath = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.TO_PATH");
                        requestUpdate(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }

            if("com.galmelia.forex.bitcoin.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        // Both sizes default to 0 when missing. Example: 500000 of 2000000 bytes
                        // shows a determinate bar a quarter full, labeled with the file name taken
                        // from TO_PATH.
                        long progressBytes = intent.getLongExtra("com.galmelia.forex.bitcoin.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.galmelia.forex.bitcoin.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.TO_PATH");
                        String displayName = toPath != null ? getFileName(toPath) : "";
                        Notification noti = getNotificationBuilder().setContentText(displayName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place, and setOnlyAlertOnce keeps the updates silent.
                        notificationManager.notify(R.id.audio_download_notification, noti);
                    }
            }

            if("com.galmelia.forex.bitcoin.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        // Cancellation follows the same counting rules as a finished download, but
                        // sends no DOWNLOADED broadcast and nothing to the updater.
                        cacheMap.setStatus(fromUri, CacheItemStatus.CANCELLED);

                        boolean decrementCounter = isCurrentFile || isPending(fromUri);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if(decrementCounter) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save any unsaved changes
                                saveIfChanged();
                                // Dismiss the foreground notification, and detach from foreground mode
                                stopForeground(true);
                            }
                        }
                    }
            }
            if("com.galmelia.forex.bitcoin.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        // A message from the downloader is passed on together with the URI;
                        // without one the generic error with an empty file is sent. Counting then
                        // follows the same rules as for cancellation.
                        cacheMap.setStatus(fromUri, CacheItemStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.galmelia.forex.bitcoin.AudioCache.broadcast.ERROR");
                            resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Carries the downloader's message and the URI, as broadcastError does.
                            resultIntent.putExtra("com.galmelia.forex.bitcoin.extra.ERROR_MESSAGE", errorMessage);
                            resultIntent.putExtra("com.galmelia.forex.bitcoin.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(resultIntent);
                        } else
                            broadcastGenericError();

                        boolean decrementCounter = isCurrentFile || isPending(fromUri);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if(decrementCounter) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save any unsaved changes
                                saveIfChanged();
                                // Dismiss the foreground notification, and detach from foreground mode
                                stopForeground(true);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Results for any name other than savingFile are ignored. Each of the three outcomes clears
     * savingFile, so another save of that name can start, and then loads queuedFile if one is
     * waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.galmelia.forex.bitcoin.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFile)) {
                    // Only SAVED stamps lastSaveMillis; after CANCELLED or ERROR the changes still
                    // count as unsaved.
                    lastSaveMillis = System.currentTimeMillis();
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.galmelia.forex.bitcoin.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.galmelia.forex.bitcoin.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(resultIntent);
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if("com.galmelia.forex.bitcoin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if("com.galmelia.forex.bitcoin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFile)) {
                    broadcastGenericError();
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Plain LOADED is applied only for the current file; for another name it only ends that load.
     * Merge-and-delete loads go through mergeAndDelete and are announced only if it merged
     * something.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.galmelia.forex.bitcoin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    // With MERGE_AND_DELETE set, LOADED counts only when mergeAndDelete found a
                    // registered map for the name; the change time is then bumped so the merged
                    // map gets saved, and LOADED is broadcast. loadingFile is left as it is on
                    // this path.
                    if(intent.getBooleanExtra("com.galmelia.forex.bitcoin.extra.MERGE_AND_DELETE", false)) {
                        // In this case, delete the file after merging only if there's an existing cache map in the
                        // static map
                        boolean merged = mergeAndDelete(fileName);
                        if(merged) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // setCurrentFile with merging adopts whatever map is registered under the
                        // name and merges the previous map into it. For a name that is not
                        // current, a result matching loadingFile only clears it, with no
                        // broadcast.
                        if (fileName.equals(currentFile)) {
                            setCurrentFile(fileName, true);
                            if(fileName.equals(queuedFile))
                                queuedFile = "";
                            // Bumped so the loaded state counts as unsaved and is written on the
                            // next saveIfChanged.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        } else if(fileName.equals(loadingFile))
                            loadingFile = "";
                    }
                }
            }
            if("com.galmelia.forex.bitcoin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            // With MERGE_AND_DELETE set, a missing file is only recorded through markNotFound and
            // neither loadingFile nor clients are touched; otherwise a missing file for the name
            // being loaded ends that load with a generic error.
            if("com.galmelia.forex.bitcoin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FILENAME");
                boolean deleteMerged = intent.getBooleanExtra("com.galmelia.forex.bitcoin.extra.MERGE_AND_DELETE", false);
                if(deleteMerged) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if(fileName != null && fileName.equals(loadingFile)) {
                    // Report a generic error to the client
                    broadcastGenericError();
                    loadingFile = "";
                }
            }
            // Errors from merge-and-delete loads are not reported; other errors end the matching
            // load with a generic error.
            if("com.galmelia.forex.bitcoin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.FILENAME");
                boolean deleteMerged = intent.getBooleanExtra("com.galmelia.forex.bitcoin.extra.MERGE_AND_DELETE", false);
                if(!deleteMerged && fileName != null && fileName.equals(loadingFile)) {
                    broadcastGenericError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * KEY holds the source URI that requestUpdate put there.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * SAVED means the path of a download tagged with another index has been stored in that
         * index's map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.galmelia.forex.bitcoin.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.PATH");

                    if(intent.getBooleanExtra("com.galmelia.forex.bitcoin.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.galmelia.forex.bitcoin.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {

                            }
                        }
                    }

                    // If the URI is still pending, its download is counted out here: it leaves the
                    // set, DOWNLOADED goes to clients and the counter drops. If the downloader
                    // receiver already counted it out, only the DOWNLOADED broadcast is sent.
                    if(isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Dismiss the foreground notification, and detach from foreground mode
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save any unsaved changes
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(fromUri, toPath);
                }
            }
            // A cancelled update counts a still-pending download out without any broadcast;
            // results for URIs no longer pending are ignored.
            if("com.galmelia.forex.bitcoin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save any unsaved changes
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // Same handling as cancellation: a still-pending URI is counted out silently, anything
            // else is ignored.
            if("com.galmelia.forex.bitcoin.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.galmelia.forex.bitcoin.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save any unsaved changes
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
