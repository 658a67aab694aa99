/*
 * Keeps the in-memory table of cached audio entries for one active, named cache and coordinates
 * loading, saving and downloading by starting helper services and listening for their local
 * broadcasts. setCacheName saves the previous cache and makes another current through a static
 * registry of maps keyed by filename, and load results arrive in AudioCacheLoaderReceiver.
 * requestDownload marks an entry QUEUED, enters the foreground and counts the download. Each
 * terminal event from FileDownloader or AudioCacheUpdater gives the count back, and at zero the
 * cache is saved if changed and the notification is removed. Entry status changes are re-broadcast
 * locally, and change and save timestamps decide whether a save is due.
 */
package com.brilaRia.mohamedhamaki;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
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

public class AudioCacheService extends Service implements CacheController {
    // ==================== STATE ====================
    LocalBroadcastManager localBroadcast;
    /**
     * When non-null, receives each status change right after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheStatusListener externalStatusListener;
    /**
     * Name of the active cache, empty until the first setCacheName. It is the default filename for
     * SAVE_CACHE and LOAD_CACHE and is tagged on each download and cancel request, so downloader
     * replies can be matched to this cache.
     */
    private String cacheName = "";
    /**
     * Filename of the save in flight. saveCache drops a second request for the same name, and
     * saver replies for any other name are ignored. It is reset to empty when the saver answers
     * and in onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * Filename of the load in flight. loadFile refuses to start the same name twice, and loader
     * replies are matched against it before being reported.
     */
    private String loadingFileName;
    /**
     * Load to run once the save in flight ends. Each of the saver's SAVED, CANCELLED and ERROR
     * replies starts it and then clears it.
     */
    private String pendingLoadName = "";
    /**
     * Stamped on every entry status change and after a cache is loaded or merged. hasChanged
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Updated only when the saver reports SAVED for the file named in savingFileName, so failed or
     * cancelled saves leave hasChanged() true. It takes the time the save started, so a change made
     * while the saver runs still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Taken by saveCache just before it starts the saver, and copied into lastSaveTime when that
     * save reports SAVED.
     */
    private long saveStartTime;
    /**
     * URLs whose download this service started or saw begin. The set is created lazily and set
     * back to null whenever a removal empties it, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each PROGRESS update rewrites the same foreground notification
     * instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that entered the foreground. Only startForegroundNotification increments
     * it, and terminal events decrement it, clamped at zero. Reaching zero triggers saveIfChanged
     * and stopForeground(true).
     */
    private int activeDownloads;
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Preference key prefix: "notfound_" plus a cache filename flags a file that mergeCache must
     * not try to load again.
     */
    private static final String PREF_PREFIX_NOT_FOUND = "notfound_";
    /**
     * Attached to every map this service makes current. A successful delete becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast carrying the localized message with
     * the file path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(String url, String filePath, boolean success) {
            if (success) broadcastDeleted(url, filePath);
            else broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Attached to every map this service makes current. Each change stamps lastChangeTime, which
     * keeps hasChanged true until a save that started after the change succeeds. It then
     * broadcasts STATUS_CHANGE with the state's enum name and the entry key.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.brilaRia.mohamedhamaki.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brilaRia.mohamedhamaki.extra.STATUS", state.name());
            intent.putExtra("com.brilaRia.mohamedhamaki.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);
            // Notify external listener.
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Built when the service object is constructed, but without a status listener; onCreate
     * attaches statusListener to it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Static registry of maps by cache filename, shared by every instance of the service. It stays
     * null until the first registerMap, and findMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity handed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Acts only on replies naming savingFileName, so a stale reply for an earlier save changes
     * nothing. Every outcome clears savingFileName, so a new save of that name can start, and then
     * runs any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent){
            String action = intent.getAction();
            if ("com.brilaRia.mohamedhamaki.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String f = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FILENAME");
                if (f != null && f.equals(savingFileName)) {
                    // Uses the start time rather than now. For example, a save starts at 1000, an
                    // entry changes at 1500 and SAVED arrives at 2000: lastSaveTime becomes 1000,
                    // which is below 1500, so hasChanged stays true and the later change is still
                    // saved.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.brilaRia.mohamedhamaki.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.brilaRia.mohamedhamaki.extra.FILENAME", f);
                    localBroadcast.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.brilaRia.mohamedhamaki.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String f = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FILENAME");
                if (f != null && f.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime untouched, so the cache still counts as
                    // changed and the next saveIfChanged retries it.
                    broadcastCancelled(f);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.brilaRia.mohamedhamaki.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String f = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FILENAME");
                if (f != null && f.equals(savingFileName)) {
                    // The save failed, so lastSaveTime is not advanced and the cache stays marked
                    // as changed.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheLoader replies. A LOADED reply flagged MERGE_AND_DELETE folds another
     * cache into the active one; a plain LOADED reply for cacheName activates the loaded map.
     * FILE_NOT_FOUND, CANCELLED and ERROR are reported only for the load that loadingFileName
     * names.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent){
            String action = intent.getAction();
            if ("com.brilaRia.mohamedhamaki.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String f = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FILENAME");
                if (f != null && f.length() > 0) {
                    // The merge path proceeds only when f is not the active cache and the registry
                    // holds a map under f. Nothing happens for an unknown name, and no LOADED
                    // broadcast is sent.
                    if (intent.getBooleanExtra("com.brilaRia.mohamedhamaki.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (f != null && f.length() > 0 && !f.equals(cacheName)) {
                            AudioCacheMap active = findMap(f);
                            if (active != null) {
                                if (active != null) {
                                    active.deleteListener = deleteListener;
                                    active.statusListener = statusListener;
                                    // Entries gathered in the current map are merged into the
                                    // loaded map, which then becomes current. It is registered
                                    // under cacheName, which registerMap ignores while cacheName
                                    // is empty.
                                    if (active != currentMap && currentMap != null)
                                        active.mergeFrom(currentMap);
                                    currentMap = active;
                                    registerMap(cacheName, currentMap);
                                }
                                // The merged source file is deleted in the background, since its
                                // entries now live in the active cache.
                                File file = getFileStreamPath(f);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The merged file's deletion result is not used.
                                        }
                                    }).execute(filePath);
                                }
                                // Flagging f makes later mergeCache calls for it skip the loader,
                                // because the file has been consumed.
                                markNotFound(AudioCacheService.this, f);
                                if (f != null && f.length() > 0 && cacheMaps != null) {
                                    // The map stays reachable as currentMap under cacheName; only
                                    // its entry under the merged file's name is dropped.
                                    cacheMaps.remove(f);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes the merged entries count as unsaved,
                            // so the next saveIfChanged writes them to the active cache's file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(f);
                        }
                    } else if (f.equals(cacheName)) {
                        // With forceNew true, if the registry holds a map for f other than
                        // currentMap, the entries gathered in currentMap while loading are merged
                        // into it before it becomes current.
                        switchCache(f, true);
                        if (f.equals(pendingLoadName))
                            pendingLoadName = "";
                        // The loaded and merged contents count as unsaved, so they are written on
                        // the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(f);
                        // Cleared only after the broadcast, so a LOAD_CACHE for this name that
                        // arrives later starts a new load.
                        loadingFileName = "";
                    } else if (f.equals(loadingFileName)) {
                        // Another file, now in the registry: a later load of it runs again.
                        loadingFileName = "";
                    }
                }
            } else if ("com.brilaRia.mohamedhamaki.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String f = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FILENAME");
                // A cancel for any name other than the load in flight is ignored.
                if (f != null && f.equals(loadingFileName)) {
                    broadcastCancelled(f);
                    loadingFileName = "";
                }
            } else if ("com.brilaRia.mohamedhamaki.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String f = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FILENAME");
                // For a merge request, a missing file is only recorded, so mergeCache will not ask
                // for it again; nothing is broadcast. For the load in flight, it is reported as an
                // error.
                if (intent.getBooleanExtra("com.brilaRia.mohamedhamaki.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, f);
                } else if (f != null && f.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.brilaRia.mohamedhamaki.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String f = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FILENAME");
                // Errors from merge requests are dropped silently; only the load in flight is
                // reported and then cleared.
                if (!intent.getBooleanExtra("com.brilaRia.mohamedhamaki.extra.MERGE_AND_DELETE", false) && f != null && f.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * AudioCacheUpdater completion receiver.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * FileDownloader status receiver.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles FileDownloader events. Each is acted on only when it is tagged with the active cache
     * name or when currentMap tracks the URL, so a download for another cache can still update a
     * matching entry here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            String targetCacheName = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing or names a different cache; in that case the URL
            // must be tracked for the event to apply.
            boolean targetsCurrentCache = targetCacheName != null && targetCacheName.equals(cacheName);
            if ("com.brilaRia.mohamedhamaki.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The URL joins pendingDownloads here even if it was not started by
                    // requestDownload, but activeDownloads is not incremented at this point.
                    if (targetsCurrentCache || currentMap.isTracked(uri)) {
                        String toPath = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.TO_PATH");
                        currentMap.setItemState(uri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(uri);
                        // Forward as an AudioCache broadcast.
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.brilaRia.mohamedhamaki.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.brilaRia.mohamedhamaki.extra.FROM_URI", uri);
                        statusIntent.putExtra("com.brilaRia.mohamedhamaki.extra.TO_PATH", toPath);
                        localBroadcast.sendBroadcast(statusIntent);
                    }
                }
            }
            else if ("com.brilaRia.mohamedhamaki.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (targetsCurrentCache || currentMap.isTracked(uri)) {
                        String toPath = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.TO_PATH");
                        // The flag is set together with the DOWNLOADED state; deleteCachedFile
                        // clears it again when the file is removed.
                        currentMap.setItemFlag(uri, true);
                        currentMap.setItemState(uri, CacheItem.CacheState.DOWNLOADED);
                        // Fires the caller's PendingIntent that requestDownload passed along. An
                        // intent that was already cancelled is ignored.
                        if (intent.getBooleanExtra("com.brilaRia.mohamedhamaki.extra.AUTOPLAY", false)) {
                            PendingIntent notificationIntent = intent.getParcelableExtra("com.brilaRia.mohamedhamaki.extra.AUTOPLAY_INTENT");
                            if (notificationIntent != null) {
                                try {
                                    notificationIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing...
                                }
                            }
                        }
                        // Must be read before the URL is removed from pendingDownloads below,
                        // otherwise it would always be false. A download tagged with the active
                        // cache counts even if it is not in the set.
                        boolean isPending = targetsCurrentCache || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);
                        // Only counted downloads give back their slot. When the last one finishes,
                        // the cache is saved if changed and the foreground notification is
                        // removed.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Save the current cache if it has changed.
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // When the download targeted a different cache, hand the file to AudioCacheUpdater.
                    if (!targetsCurrentCache) {
                        // Hands the finished file to AudioCacheUpdater for the cache the download
                        // was tagged with. This runs even when currentMap tracks the same URL, and
                        // the updater's reply arrives in AudioCacheUpdaterReceiver.
                        String toPath = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.TO_PATH");
                        if (targetCacheName != null && !targetCacheName.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // All of the downloader's extras are copied across first, then the
                            // cache filename, key and path are set explicitly.
                            Intent updateIntent = new Intent("com.brilaRia.mohamedhamaki.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.brilaRia.mohamedhamaki.extra.AUDIO_CACHE_FILENAME", targetCacheName);
                            updateIntent.putExtra("com.brilaRia.mohamedhamaki.extra.KEY", uri);
                            updateIntent.putExtra("com.brilaRia.mohamedhamaki.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.brilaRia.mohamedhamaki.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (targetsCurrentCache || currentMap.isTracked(uri)) {
                        long progressBytes = intent.getLongExtra("com.brilaRia.mohamedhamaki.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.brilaRia.mohamedhamaki.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.TO_PATH");
                        // Keeps only the last path segment. For example,
                        // "/data/files/cache/song.mp3" gives "song.mp3". A backslash is tried when
                        // there is no slash, and a path with neither separator is shown whole.
                        String fileName = "";
                        if (filePath != null) {
                            fileName = filePath;
                            int idx = fileName.lastIndexOf('/');
                            if (idx < 0) idx = fileName.lastIndexOf('\\');
                            if (idx >= 0) fileName = fileName.substring(idx + 1);
                        }
                        // Rewrites the shared builder and posts it under
                        // R.id.audio_download_notification, the same id startForeground uses, so
                        // progress appears in the foreground notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.brilaRia.mohamedhamaki.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // A cancelled download moves the entry to CANCELLED. If the download was
                    // counted, it gives back its slot exactly as a finished download does.
                    if (targetsCurrentCache || currentMap.isTracked(uri)) {
                        currentMap.setItemState(uri, CacheItem.CacheState.CANCELLED);
                        boolean isPending = targetsCurrentCache || isPending(uri);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.brilaRia.mohamedhamaki.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (targetsCurrentCache || currentMap.isTracked(uri)) {
                        currentMap.setItemState(uri, CacheItem.CacheState.ERROR);
                        // Propagate error message if present.
                        String errorMsg = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            Intent errIntent = new Intent();
                            errIntent.setAction("com.brilaRia.mohamedhamaki.AudioCache.broadcast.ERROR");
                            errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errIntent.putExtra("com.brilaRia.mohamedhamaki.extra.FILE", errorMsg);
                            localBroadcast.sendBroadcast(errIntent);
                        } else {
                            broadcastError();
                        }
                        // Same release rule as for a cancel: only counted downloads decrement
                        // activeDownloads, and reaching zero saves if changed and leaves the
                        // foreground.
                        boolean isPending = targetsCurrentCache || isPending(uri);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads handed to another cache. Matching here uses
     * pendingDownloads alone, so a URL already removed by the downloader's DOWNLOADED handling is
     * not counted a second time.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brilaRia.mohamedhamaki.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.PATH");
                    // Autoplay follows the updater's reply extras, which include those copied from
                    // the downloader broadcast.
                    if (intent.getBooleanExtra("com.brilaRia.mohamedhamaki.extra.AUTOPLAY", false)) {
                        PendingIntent notificationIntent = intent.getParcelableExtra("com.brilaRia.mohamedhamaki.extra.AUTOPLAY_INTENT");
                        if (notificationIntent != null) {
                            try {
                                notificationIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing...
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only a URL still pending also
                    // releases its activeDownloads slot.
                    boolean isPending = isPending(uri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, toPath);
                    }
                }
            } else if ("com.brilaRia.mohamedhamaki.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.KEY");
                // Cancel and error replies send no broadcast; they only release a pending URL's
                // slot and, at zero, save and leave the foreground.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.brilaRia.mohamedhamaki.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // ==================== REGISTRATION ====================
    public static void registerMap(String filename, AudioCacheMap map) {
        // A null or empty filename is ignored and a null map removes the entry. These guards also
        // keep nulls out of the ConcurrentHashMap, which rejects null keys and values.
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (map != null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }

    public static AudioCacheMap findMap(String filename) {
        // Returns null for a null or empty name and before the registry exists.
        return (filename == null || filename.length() <= 0 || cacheMaps == null) ? null : cacheMaps.get(filename);
    }

    /**
     * Records the flag that mergeCache reads, in this service's private preferences. apply()
     * writes it asynchronously, and nothing here clears the flag.
     */
    private static void markNotFound(android.content.Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean(PREF_PREFIX_NOT_FOUND + filename, true);
                    edit.apply();
                }
            }
        }
    }

    private void saveCache(String filename, AudioCacheMap map) {
        // A second request for the name already being saved is dropped, not queued, so changes
        // made since that save started wait for the next saveIfChanged.
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the filename before the saver starts, so the registry holds
        // the map being saved under that name.
        registerMap(filename, map);
        intent.putExtra("com.brilaRia.mohamedhamaki.extra.FILENAME", filename);
        savingFileName = filename;
        // Stamped before starting the saver, so any change made after this moment outlives the
        // save.
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service; on Android O and later such a service must call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Activate the named cache. If the map is already in the registry it is used
     * directly; otherwise a fresh map is created and the cache is loaded from disk.
     */
    private void switchCache(String name, boolean forceNew) {
        // If there is no registered map, a fresh empty map becomes current at once and the disk
        // load is requested; its LOADED reply activates the result. A registered map is reused,
        // and with forceNew true the current entries are first merged into it. Either way,
        // cacheName is set only at the end.
        AudioCacheMap map = findMap(name);
        if (map == null) {
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentMap.statusListener = statusListener;
            registerMap(name, currentMap);
            loadFile(name);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Merge current in-memory data into the registered map.
            if (forceNew && currentMap != null && map != currentMap)
                map.mergeFrom(currentMap);
            currentMap = map;
        }
        cacheName = name;
    }

    /**
     * Saves under cacheName only when an entry changed after the last successful save start.
     * saveCache ignores the call while cacheName is empty.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveCache(cacheName, currentMap);
        }
    }

    /**
     * Creates the set on first use; adding a URL that is already there leaves it unchanged.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    // ==================== SERVICE LIFECYCLE ====================
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast reference.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // Get notification manager reference.
        notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the id getNotificationBuilder uses. Low
        // importance with lights, vibration and badge off keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Initialize cache map with this service's listeners.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // Attaching the listener here is what makes entry changes stamp lastChangeTime and produce
        // STATUS_CHANGE broadcasts.
        currentMap.statusListener = statusListener;

        // FileDownloader status receiver.
        if (downloaderReceiver == null) {
            IntentFilter intFilter = new IntentFilter("com.brilaRia.mohamedhamaki.FileDownloader.broadcast.DOWNLOADED");
            intFilter.addAction("com.brilaRia.mohamedhamaki.FileDownloader.broadcast.DOWNLOADING");
            intFilter.addAction("com.brilaRia.mohamedhamaki.FileDownloader.broadcast.PROGRESS");
            intFilter.addAction("com.brilaRia.mohamedhamaki.FileDownloader.broadcast.CANCELLED");
            intFilter.addAction("com.brilaRia.mohamedhamaki.FileDownloader.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver, intFilter);
        }

        // Saver service receiver.
        if (saverReceiver == null) {
            IntentFilter intFilter = new IntentFilter("com.brilaRia.mohamedhamaki.AudioCacheSaver.broadcast.SAVED");
            intFilter.addAction("com.brilaRia.mohamedhamaki.AudioCacheSaver.broadcast.CANCELLED");
            intFilter.addAction("com.brilaRia.mohamedhamaki.AudioCacheSaver.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intFilter);
                // No save can be in flight for a freshly created instance, so stale names are
                // cleared.
                savingFileName = "";
            }
        }

        // Loader service receiver.
        if (loaderReceiver == null) {
            IntentFilter intFilter = new IntentFilter("com.brilaRia.mohamedhamaki.AudioCacheLoader.broadcast.LOADED");
            intFilter.addAction("com.brilaRia.mohamedhamaki.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intFilter.addAction("com.brilaRia.mohamedhamaki.AudioCacheLoader.broadcast.CANCELLED");
            intFilter.addAction("com.brilaRia.mohamedhamaki.AudioCacheLoader.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intFilter);
                loadingFileName = "";
            }
        }

        // AudioCacheUpdater completion receiver.
        if (updaterReceiver == null) {
            IntentFilter intFilter = new IntentFilter("com.brilaRia.mohamedhamaki.AudioCacheUpdater.broadcast.SAVED");
            intFilter.addAction("com.brilaRia.mohamedhamaki.AudioCacheUpdater.broadcast.CANCELLED");
            intFilter.addAction("com.brilaRia.mohamedhamaki.AudioCacheUpdater.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcast.registerReceiver(updaterReceiver, intFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. SET_ITEM and START do nothing beyond starting the
        // service.
        String action = intent.getAction();
        if (action.equals("com.brilaRia.mohamedhamaki.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.brilaRia.mohamedhamaki.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FILENAME");
            // An empty or missing FILENAME falls back to the active cache name. If both are empty,
            // saveCache ignores the request.
            if ((filename == null || filename.length() == 0) && cacheName != null && cacheName.length() > 0)
                filename = cacheName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.brilaRia.mohamedhamaki.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save is forced even when nothing changed, though a save
            // already running for the same name still drops it.
            if (!onlyIfChanged || hasChanged())
                saveCurrentCache(filename);
        } else if (action.equals("com.brilaRia.mohamedhamaki.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && cacheName != null && cacheName.length() > 0)
                filename = cacheName;
            // Same fallback as SAVE_CACHE; loadFile ignores an empty name and a name that is
            // already loading.
            loadFile(filename);
        } else if (action.equals("com.brilaRia.mohamedhamaki.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.brilaRia.mohamedhamaki.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras default to false, and a missing autoplay
            // intent is passed as null.
            requestDownload(
                    intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FROM_URI"),
                    intent.getBooleanExtra("com.brilaRia.mohamedhamaki.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.brilaRia.mohamedhamaki.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.brilaRia.mohamedhamaki.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.brilaRia.mohamedhamaki.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FROM_URI"));
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // FileDownloader status receiver.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Saver service receiver.
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Unregistering first means no saver or loader reply reaches this instance any more,
            // so the in-flight names are cleared.
            savingFileName = "";
        }

        // Loader service receiver.
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // AudioCacheUpdater completion receiver.
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the current cache if it has changed.
        saveIfChanged();

        // Detach listeners from the current map before clearing the reference.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // After this, the public accessors return their empty defaults and the setters do nothing.
        currentMap = null;

        // Call base class.
        super.onDestroy();
    }

    // ==================== BROADCAST HELPERS ====================

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.mohamedhamaki.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.mohamedhamaki.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.mohamedhamaki.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.mohamedhamaki.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.mohamedhamaki.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.mohamedhamaki.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Used by requestDownload when the entry is cached and its file exists, so no download is
     * started.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.mohamedhamaki.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.mohamedhamaki.extra.FROM_URI", uri);
        intent.putExtra("com.brilaRia.mohamedhamaki.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.mohamedhamaki.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.mohamedhamaki.extra.FROM_URI", uri);
        intent.putExtra("com.brilaRia.mohamedhamaki.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.mohamedhamaki.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.mohamedhamaki.extra.FROM_URI", uri);
        intent.putExtra("com.brilaRia.mohamedhamaki.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.mohamedhamaki.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.mohamedhamaki.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brilaRia.mohamedhamaki.extra.FILE", uri);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Null-safe both for the lazily created set and for the URL.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    private boolean hasChanged() {
        // The comparison is strict: with both times at 0 after creation, nothing counts as changed
        // until the first status change or load.
        return lastChangeTime > lastSaveTime;
    }

    // ==================== PUBLIC API ====================

    public final String getCacheDirectory() {
        // Returns an empty string once onDestroy has cleared the map.
        return currentMap != null ? currentMap.getCacheDirectory() : "";
    }

    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // A repeat request for the load in flight is dropped. loadingFileName is cleared by
            // the loader's reply, or by a plain LOADED for another name.
            if (filename.equals(loadingFileName)) return;
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brilaRia.mohamedhamaki.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            // A deferred load for this same name has just started, so it is cleared to avoid
            // starting it again after the save.
            if (filename.equals(pendingLoadName))
                pendingLoadName = "";
        }
    }

    /**
     * Merge a cache file into the current map. Skipped if the cache was previously
     * marked as not found.
     */
    public final void mergeCache(String filename) {
        // Skips the active cache's own file and any file flagged by markNotFound. The loader's
        // reply comes back as LOADED or FILE_NOT_FOUND carrying MERGE_AND_DELETE and is handled in
        // AudioCacheLoaderReceiver.
        if (filename.length() > 0) {
            boolean mayExist = true;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
                if (prefs != null)
                    mayExist = !prefs.getBoolean(PREF_PREFIX_NOT_FOUND + filename, false);
            }
            if (mayExist) {
                if (!filename.equals(cacheName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.brilaRia.mohamedhamaki.extra.FILENAME", filename);
                    intent.putExtra("com.brilaRia.mohamedhamaki.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    private void saveCurrentCache(String filename) {
        saveCache(filename, currentMap);
    }

    /**
     * Activate a new cache. The previous cache is saved first when there was one.
     *
     * @param name filename of the cache
     */
    public final void setCacheName(String name) {
        // Setting the same name again does nothing. From an empty cacheName, the new cache merges
        // in whatever was gathered so far. From, say, "a" to "b", "a" is re-registered and saved
        // unconditionally, then "b" is activated without merging, so entries of "a" do not leak
        // into "b".
        if (name.length() <= 0) return;
        if (currentMap != null) {
            if (name.equals(cacheName)) return;
            if (cacheName == null || cacheName.length() <= 0) {
                switchCache(name, true);
                return;
            }
            registerMap(cacheName, currentMap);
            saveCurrentCache(cacheName);
        }
        switchCache(name, false);
    }

    // CacheItem size and flag access.

    public final CacheItem getCacheItem(String uri) {
        // Returns CacheItem.empty() once the map has been cleared by onDestroy.
        return currentMap != null ? currentMap.getCacheItem(uri) : CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        return currentMap != null && currentMap.isTracked(uri);
    }

    public final boolean isCached(String uri) {
        return currentMap != null && currentMap.isCached(uri);
    }

    public final String getFilePath(String uri) {
        return currentMap != null ? currentMap.getFilePath(uri) : "";
    }

    public final String getPartialPath(String uri) {
        return currentMap != null ? currentMap.getPartialPath(uri) : "";
    }

    /**
     * Set the size on a cache entry.
     */
    public final void setItemSize(String uri, int size) {
        // Like the other setters below, this does nothing after onDestroy has cleared currentMap.
        if (currentMap != null) currentMap.setItemSize(uri, size);
    }

    /**
     * Set the size and state on a cache entry.
     */
    public final void setItemSizeAndState(String uri, int size, CacheItem.CacheState state) {
        if (currentMap != null) currentMap.setItemSizeAndState(uri, size, state);
    }

    public final void setItemState(String uri, CacheItem.CacheState state) {
        if (currentMap != null) currentMap.setItemState(uri, state);
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (currentMap != null) currentMap.setItemFlag(uri, flag);
    }

    public final boolean downloadFile(String uri){
        // A plain download: an existing cached file is kept and nothing is played on completion.
        return requestDownload(uri, false, false, null);
    }

    public final boolean deleteCachedFile(String uri) {
        // Returns false when NetworkUtils.isConnected reports no connection, even for a cached
        // entry, and for an entry that is not cached.
        if (currentMap == null || uri == null || uri.length() <= 0) return false;
        if (!NetworkUtils.isConnected()) return false;
        if (currentMap.isCached(uri)) {
            final String filePath = currentMap.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                File f = new File(filePath);
                // The file is deleted on a background task, and the entry is reset only when
                // deletion succeeds. A missing file resets the entry at once, without a DELETED
                // broadcast.
                if (f.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                currentMap.setItemFlag(uri, false);
                                currentMap.setItemState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, filePath);
                            } else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                }
                else {
                    currentMap.setItemFlag(uri, false);
                    currentMap.setItemState(uri, CacheItem.CacheState.READY);
                }
            }
            // true means the request was accepted, even when the path was empty and nothing
            // changed.
            return true;
        }
        return false;
    }

    /**
     * Only QUEUED and DOWNLOADING entries are cancelled. The request carries cacheName, so the
     * downloader's CANCELLED reply matches the active cache and releases the slot in
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (currentMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState itemState = currentMap.getItemState(uri);
            if (itemState == CacheItem.CacheState.QUEUED || itemState == CacheItem.CacheState.DOWNLOADING) {
                Intent cancel = new Intent("com.brilaRia.mohamedhamaki.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.brilaRia.mohamedhamaki.extra.FROM_URI", uri);
                cancel.putExtra("com.brilaRia.mohamedhamaki.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.brilaRia.mohamedhamaki.extra.AUDIO_CACHE_FILENAME", cacheName);
                startService(cancel);
            }
        }
    }

    /**
     * Returns true without starting anything when the URL is already pending or the file is
     * already cached. It starts a download when overwriteExisting is set, the entry is not cached
     * or its file is missing, and a connection exists. It returns false when offline, or when the
     * URL or map is missing.
     */
    public final boolean requestDownload(String uri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true; // this was already queued!
        }
        if (currentMap != null && uri != null && uri.length() > 0) {
            if (overwriteExisting || !currentMap.isCached(uri) ||
                    !new File(currentMap.getFilePath(uri)).exists()) {
                if (NetworkUtils.isConnected()) {
                    // Only a download that really starts increments activeDownloads and enters
                    // the foreground; its terminal event gives the count back.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    startForegroundNotification(notification);
                    currentMap.setItemState(uri, CacheItem.CacheState.QUEUED);
                    // Ensures the cache directory exists before the downloader writes into it; the
                    // result of mkdirs is not checked.
                    new File(currentMap.getCacheDirectory()).mkdirs();
                    final String partialPath = currentMap.createPartialPath(uri);
                    // The entry's path now points at the partial file, and TO_PATH below is read
                    // back from the map, so the downloader writes to that path.
                    currentMap.setFilePath(uri, partialPath);
                    Intent download = new Intent(this, FileDownloader.class);
                    download.putExtra("com.brilaRia.mohamedhamaki.extra.FROM_URI", uri);
                    download.putExtra("com.brilaRia.mohamedhamaki.extra.TO_PATH", currentMap.getFilePath(uri));
                    download.putExtra("com.brilaRia.mohamedhamaki.extra.ACCEPT_HEADER", "audio/*");
                    download.putExtra("com.brilaRia.mohamedhamaki.extra.AUTOPLAY", autoplay);
                    download.putExtra("com.brilaRia.mohamedhamaki.extra.AUDIO_CACHE_FILENAME", cacheName);
                    download.putExtra("com.brilaRia.mohamedhamaki.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        download.putExtra("com.brilaRia.mohamedhamaki.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // overwriteExisting only decides whether a download starts here; the
                    // downloader itself is always sent OVERWRITE false.
                    download.putExtra("com.brilaRia.mohamedhamaki.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // text/html responses are listed as unacceptable to the downloader for this
                    // audio request.
                    unacceptableMimeTypes.add("text/html");
                    download.putStringArrayListExtra("com.brilaRia.mohamedhamaki.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(download);
                    // Added after the start request so that isPending at the top of this method
                    // reports the download on any later call for the same URL.
                    addPendingDownload(uri);
                    return true;
                }
            }
            else {
                // The cached file is present, so the entry is reset to READY and callers get
                // ALREADY_IN_CACHE; activeDownloads is not touched.
                currentMap.setItemState(uri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(uri, currentMap.getFilePath(uri));
                return true;
            }
        }
        return false;
    }

    /**
     * Each call takes one activeDownloads slot. Repeated startForeground calls with the same id
     * update the one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once, on first use, with the "audio_cache" channel created in
        // onCreate. Ongoing, alert-once and no timestamp suit repeated progress updates.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
}
