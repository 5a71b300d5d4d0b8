/*
 * Keeps the in-memory cache map for one selected cache file and drives the separate services that
 * download audio files, load and save cache maps, and record downloads into other cache files,
 * reacting to the local broadcasts those services send back. Callers use the AudioCacheControl
 * methods or start intents; download marks an item QUEUED, starts the downloader and raises a
 * count of active downloads that keeps the service in the foreground. Downloader and updater end
 * events lower that count, and at zero the map is saved if it changed and the foreground
 * notification is removed. Maps travel to the loader and saver through a static registry keyed by
 * filename, since intents carry only the name. Each item status change is rebroadcast locally and
 * stamps a change time that decides whether a save is due.
 */
package com.evdenix.djlivemusik;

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

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Static registry shared with the loader and saver services: a map is put here under its
     * filename before those services are started, because only the filename travels in their
     * intents. It stays null until the first putCacheMap call, so lookups before then return null.
     */
    private static Map<String,AudioCacheMap>cacheMaps = null;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Source URIs whose download was started here, or whose DOWNLOADING event was accepted, and
     * whose end event has not arrived yet. It is null whenever it would be empty: each removal
     * path resets it to null on empty, and addPending creates it again.
     */
    private Set<String>pendingDownloads;
    /**
     * currentFilename names the cache file that cacheMap belongs to. queuedFilename holds a load
     * waiting for a save to end. loadingFilename and savingFilename name the files the loader and
     * saver are working on; they are used to ignore replies for other files and to drop a repeated
     * request for the same file. An empty string means none.
     */
    private String currentFilename = "", queuedFilename = "", loadingFilename, savingFilename;
    /**
     * lastChangeTime is stamped on each item status change and after each load. saveStartTime is
     * taken when the saver starts, and it is copied into lastSaveTime only when that save reports
     * success. hasChanges compares lastChangeTime with lastSaveTime.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Used for every broadcast this service sends and for registering its receivers; it is
     * assigned in onCreate, so no send method can work before then.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handles the downloader's broadcasts. An event acts on the current map when its
     * AUDIO_CACHE_FILENAME extra equals currentFilename, or when the current map already reports
     * the URI as downloaded. DOWNLOADED events that name another cache file are also forwarded to
     * the updater service, so that file records the download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action, audioCacheFilename, fromUri, toPath;

            action = intent.getAction();
            audioCacheFilename = intent.getStringExtra("com.evdenix.djlivemusik.extra.AUDIO_CACHE_FILENAME");
            // A missing filename counts as not current, so such an event can still act on the
            // current map, but only through the isDownloaded check.
            boolean isCurrent = (null != audioCacheFilename && audioCacheFilename.equals(currentFilename));
            if ("com.evdenix.djlivemusik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.evdenix.djlivemusik.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    // For an event tagged with another cache, the current map is touched only if
                    // it already holds the URI as downloaded; otherwise the event is ignored here.
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        toPath = intent.getStringExtra("com.evdenix.djlivemusik.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marking the key pending lets its later end event count down
                        // activeDownloads, because that decision also accepts pending keys when
                        // the filename does not match.
                        addPending(fromUri);
                        sendDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.evdenix.djlivemusik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.evdenix.djlivemusik.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        toPath = intent.getStringExtra("com.evdenix.djlivemusik.extra.TO_PATH");
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay request and its PendingIntent come back from the downloader
                        // as extras of this event. A PendingIntent that has already been cancelled
                        // is dropped without notice.
                        if (intent.getBooleanExtra("com.evdenix.djlivemusik.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent;
                            pendingIntent = intent.getParcelableExtra("com.evdenix.djlivemusik.extra.AUTOPLAY_INTENT");
                            if (null != pendingIntent) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {}
                            }
                        }

                        // This must be worked out before the key is removed from pendingDownloads,
                        // because isPending would return false afterwards.
                        boolean decrement = (isCurrent || isPending(fromUri));
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        // The count is clamped at zero so a stray end event cannot push it below
                        // zero. Reaching zero is the single point where the map is saved if
                        // changed and the foreground notification is removed; the true argument
                        // removes the notification as well.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This check does not depend on the branch above. For example, with cache "a"
                    // current, a DOWNLOADED event tagged "b" for a URI that "a" already holds as
                    // downloaded updates "a" and is also forwarded for "b".
                    if (!isCurrent) {
                        /* The download belongs to another cache file: let the updater record it there. */
                        toPath = intent.getStringExtra("com.evdenix.djlivemusik.extra.TO_PATH");
                        if (null != audioCacheFilename && !audioCacheFilename.isEmpty()) {
                            if (null != fromUri && !fromUri.isEmpty()) {
                                if (null != toPath && !toPath.isEmpty()) {
                                    // The updater receives every extra of the downloader's event,
                                    // plus KEY and PATH. Its SAVED, CANCELLED and ERROR replies
                                    // come back to AudioCacheUpdaterReceiver. ContextCompat uses
                                    // startForegroundService on Android O and later and
                                    // startService on earlier versions.
                                    Intent updateIntent = new Intent("com.evdenix.djlivemusik.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (null != intent) {
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("com.evdenix.djlivemusik.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updateIntent.putExtra("com.evdenix.djlivemusik.extra.KEY", fromUri);
                                    updateIntent.putExtra("com.evdenix.djlivemusik.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
                return;
            }
            // A progress event only redraws the download notification. Item status,
            // pendingDownloads and the download count stay as they are.
            if ("com.evdenix.djlivemusik.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.evdenix.djlivemusik.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        long progressBytes, totalBytes;
                        progressBytes = intent.getLongExtra("com.evdenix.djlivemusik.extra.PROGRESS_BYTES", 0);
                        totalBytes = intent.getLongExtra("com.evdenix.djlivemusik.extra.TOTAL_BYTES", 0);
                        String filename;
                        toPath = intent.getStringExtra("com.evdenix.djlivemusik.extra.TO_PATH");
                        if (null != toPath) {
                            int pathIndex;
                            filename = toPath;
                            // Only the file name is shown: the text after the last '/', or, if
                            // there is none, after the last '\'. For example,
                            // "/data/cache/abc.mp3" becomes "abc.mp3", and "abc.mp3" is kept
                            // whole.
                            pathIndex = toPath.lastIndexOf('/');
                            if (pathIndex < 0) {
                                pathIndex = toPath.lastIndexOf('\\');
                            }
                            if (pathIndex >= 0) {
                                filename = filename.substring(pathIndex + 1);
                            }
                        } else {
                            filename = "";
                        }
                        // setProgress takes ints, so the byte counts are narrowed; extras that are
                        // missing read as 0. The shared builder is reused, so each call replaces
                        // the text and progress of the notification whose id startForeground also
                        // uses.
                        Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.evdenix.djlivemusik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.evdenix.djlivemusik.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    // The status becomes CANCELLED only on the same current or already-downloaded
                    // condition. The pending and count bookkeeping below runs for any non-empty
                    // URI, since its own test also covers keys that are pending here.
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    boolean decrement = (isCurrent || isPending(fromUri));
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.evdenix.djlivemusik.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.evdenix.djlivemusik.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        String errorMessage;
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        errorMessage = intent.getStringExtra("com.evdenix.djlivemusik.extra.ERROR_MESSAGE");
                        // Without a message, the one-argument-free sendError is used, which
                        // broadcasts an ERROR whose FILE extra is an empty string.
                        if (null != errorMessage && errorMessage.length() > 0) {
                            sendError(errorMessage);
                        } else {
                            sendError();
                        }
                    }
                    boolean decrement = (isCurrent || isPending(fromUri));
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater service, which records downloads into a cache file other
     * than the current one. KEY is the source URI. Only keys still pending in this service lower
     * activeDownloads, so replies for downloads started by another service instance leave the
     * count alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evdenix.djlivemusik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evdenix.djlivemusik.extra.KEY");
                if (null != key && key.length() > 0) {
                    String path;
                    path = intent.getStringExtra("com.evdenix.djlivemusik.extra.PATH");
                    // When the original download asked for autoplay, the PendingIntent carried
                    // through the downloader and the updater is fired once the other cache file
                    // has recorded the item.
                    boolean playNow = intent.getBooleanExtra("com.evdenix.djlivemusik.extra.AUTOPLAY", false);
                    if (playNow) {
                        PendingIntent pendingIntent;
                        pendingIntent = intent.getParcelableExtra("com.evdenix.djlivemusik.extra.AUTOPLAY_INTENT");
                        if (null != pendingIntent) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {}
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the key is pending; being pending
                    // decides only the bookkeeping and the possible save and foreground stop.
                    if (isPending(key)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
                return;
            }
            // A cancelled or failed update only clears pending state and the count. Clients
            // receive no broadcast from this path.
            if ("com.evdenix.djlivemusik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evdenix.djlivemusik.extra.KEY");
                if (null != key && key.length() > 0) {
                    if (isPending(key)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.evdenix.djlivemusik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evdenix.djlivemusik.extra.KEY");
                if (null != key && key.length() > 0) {
                    if (isPending(key)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Delete listener handed to every cache map this service uses. It turns the map's report of a
     * deletion into a DELETED broadcast, or into an ERROR that carries a formatted message naming
     * the path.
     */
    private AudioCacheMap.ItemDeleteListener mapListener = new AudioCacheMap.ItemDeleteListener() {
        @Override
        public final void onItemDeleted(String key, String path, boolean isDeleted) {
            if (isDeleted) {
                sendDeleted(key, path);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map for currentFilename. It exists from construction, before any cache is selected.
     * switchCache and a merge-on-load replace it, and onDestroy sets it to null. The initializer
     * passes only the delete listener; onCreate attaches the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * When set, this receives each status change after the local STATUS_CHANGE broadcast has gone
     * out.
     */
    private AudioItemStatusListener statusListener = null;
    /**
     * Status listener attached to whichever map is current. Each change stamps lastChangeTime, so
     * hasChanges stays true until a save that started after it succeeds, and each change is
     * rebroadcast with the status name and the key.
     */
    private AudioItemStatusListener itemListener = new AudioItemStatusListener() {
        @Override
        public void onItemStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evdenix.djlivemusik.extra.STATUS", status.name());
            intent.putExtra("com.evdenix.djlivemusik.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (null != statusListener) {
                statusListener.onItemStatusChanged(key, status);
            }
        }
    };

    /**
     * A null map removes the entry for that filename; a null or empty filename is ignored. The
     * registry is created on the first call that has a usable filename.
     */
    public static void putCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if (null != filename) {
            if (filename.length() > 0) {
                if (null == cacheMaps) {
                    cacheMaps = new ConcurrentHashMap<>();
                }
                if (null != cacheMaps) {
                    if (null != audioCacheMap) {
                        cacheMaps.put(filename, audioCacheMap);
                    } else {
                        cacheMaps.remove(filename);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any map has been registered, or when
     * nothing is stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (null != filename) {
            if (filename.length() > 0) {
                if (null != cacheMaps) {
                    result = cacheMaps.get(filename);
                }
            }
        }
        return result;
    }

    /* Save the current cache map if changed. */
    private void saveCurrentIfChanged() {
        // The save is only ever made under currentFilename, and startSaver ignores an empty name,
        // so nothing is saved before a cache has been selected.
        if (hasChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Records in the service's private preferences that this file should not be sought again; load
     * reads the same "notfound_" key and then skips starting the loader. apply writes the value in
     * the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (null != filename) {
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences;
                sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (null != sharedPreferences) {
                    SharedPreferences.Editor edit;
                    edit = sharedPreferences.edit();
                    if (null != edit) {
                        edit.putBoolean("notfound_" + filename, true);
                        edit.apply();
                    }
                }
            }
        }
    }

    /**
     * Starts the saver with only the filename; the map reaches the saver through the static
     * registry. The request is dropped when a null or empty name or a null map is given, or when
     * that same file is already being saved; the running save's reply then decides lastSaveTime.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        Intent intent;

        if (null == filename) {
            return;
        }
        if (filename.length() == 0) {
            return;
        }
        if (null == audioCacheMap) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }

        intent = new Intent(this, AudioCacheSaver.class);

        // The map must be registered before the saver starts, because the saver looks it up by the
        // filename extra.
        putCacheMap(filename, audioCacheMap);
        intent.putExtra("com.evdenix.djlivemusik.extra.FILENAME", filename);
        savingFilename = filename;
        // Taken before the saver starts. On success lastSaveTime gets this value, so a change
        // stamped while the save was running is still newer and still counts as unsaved.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts the loader for a file unless that file is already loading, which guards against two
     * loads of one file. Starting a file that is also the queued file clears the queue, so the
     * deferred load does not run a second time. This uses plain startService, unlike the saver,
     * which is started as a foreground service.
     */
    final void startLoader(String filename) {
        if (null != filename) {
            if (filename.length() > 0) {
                if (!filename.equals(loadingFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.evdenix.djlivemusik.extra.FILENAME", filename);
                    loadingFilename = filename;
                    startService(intent);
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies. Only a reply whose filename matches savingFilename ends the save;
     * replies for other files are ignored. Every outcome, whether success, cancel or error, then
     * starts a load that was queued while saving.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evdenix.djlivemusik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evdenix.djlivemusik.extra.FILENAME");
                if (null != filename) {
                    if (filename.equals(savingFilename)) {
                        // lastSaveTime is the time the save started, so a change made while it
                        // ran still counts as unsaved.
                        lastSaveTime = saveStartTime;
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_SAVED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.evdenix.djlivemusik.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                        savingFilename = "";
                        // A load deferred during the save starts now. The queue is cleared even if
                        // startLoader skipped the file because it was already loading.
                        if (null != queuedFilename) {
                            if (queuedFilename.length() > 0) {
                                startLoader(queuedFilename);
                                queuedFilename = "";
                            }
                        }
                    }
                }

                return;
            }

            if ("com.evdenix.djlivemusik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evdenix.djlivemusik.extra.FILENAME");
                if (null != filename) {
                    if (filename.equals(savingFilename)) {
                        // A cancelled save leaves lastSaveTime unchanged, so hasChanges stays true
                        // and the next check saves again.
                        sendCancelled(filename);
                        savingFilename = "";
                        if (null != queuedFilename) {
                            if (queuedFilename.length() > 0) {
                                startLoader(queuedFilename);
                                queuedFilename = "";
                            }
                        }
                    }
                }

                return;
            }

            if ("com.evdenix.djlivemusik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evdenix.djlivemusik.extra.FILENAME");
                if (null != filename) {
                    if (filename.equals(savingFilename)) {
                        // As with a cancel, lastSaveTime does not move, so the changes still count
                        // as unsaved.
                        sendError();
                        savingFilename = "";
                        if (null != queuedFilename) {
                            if (queuedFilename.length() > 0) {
                                startLoader(queuedFilename);
                                queuedFilename = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies of two kinds. A merge-and-delete load, started by load, folds another
     * file's map into the current one and then deletes that file. A normal load, started by
     * startLoader, fills the map for currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.evdenix.djlivemusik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.evdenix.djlivemusik.extra.FILENAME");
                if (null != filename) {
                    if (filename.length() > 0) {
                        if (intent.getBooleanExtra("com.evdenix.djlivemusik.extra.MERGE_AND_DELETE", false)) {
                            boolean merged = false;
                            if (null != filename) {
                                if (filename.length() > 0) {
                                    if (!filename.equals(currentFilename)) {
                                        // The loader is expected to have left the parsed map in
                                        // the registry under this filename; if nothing is there,
                                        // nothing is merged and no LOADED broadcast is sent.
                                        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
                                        if (null != audioCacheMap) {
                                            audioCacheMap.deleteListener = mapListener;
                                            audioCacheMap.statusListener = itemListener;
                                            // The loaded map absorbs the current map through
                                            // mergeFrom and then becomes current. It is registered
                                            // under currentFilename, so the current cache name now
                                            // refers to the merged map; with no cache selected,
                                            // the empty name makes that registration do nothing.
                                            if (audioCacheMap != cacheMap) {
                                                if (null != cacheMap) {
                                                    audioCacheMap.mergeFrom(cacheMap);
                                                }
                                            }
                                            cacheMap = audioCacheMap;
                                            AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                            File file;
                                            // The merged source file in the app's private files
                                            // directory is deleted in the background, and the
                                            // delete result is ignored.
                                            file = getFileStreamPath(filename);
                                            String filePath = file.getAbsolutePath();
                                            if (file.exists()) {
                                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                                    @Override
                                                    public void onResult(boolean ok) {
                                                    }
                                                }).execute(filePath);
                                            }
                                            /* Don't check for it anymore */
                                            markNotFound(AudioCacheService.this, filename);
                                            // Removing the source file's entry means a later
                                            // lookup of that name finds no map.
                                            if (null != cacheMaps) {
                                                cacheMaps.remove(filename);
                                            }
                                            merged = true;
                                        }
                                    }
                                }
                            }
                            // Stamping the change time makes the merged map count as unsaved, so
                            // the next save writes the merged entries under currentFilename.
                            if (merged) {
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(filename);
                            }
                        } else {
                            // A normal load is accepted only while its file is still current; a
                            // reply for a cache the caller has since left is ignored. switchCache
                            // takes the map now registered for the file, and if that map differs
                            // from cacheMap, it first passes cacheMap to mergeFrom, so items
                            // changed while loading are handed over.
                            if (filename.equals(currentFilename)) {
                                switchCache(filename, true);
                                if (filename.equals(queuedFilename)) {
                                    queuedFilename = "";
                                }
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(filename);
                                loadingFilename = "";
                            }
                        }
                    }
                }

                return;
            }

            if ("com.evdenix.djlivemusik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.evdenix.djlivemusik.extra.FILENAME");
                if (null != filename) {
                    // Only a reply for the file that is still loading is reported; that clears
                    // loadingFilename so the same file can be loaded again.
                    if (filename.equals(loadingFilename)) {
                        sendCancelled(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }

            // In merge mode a missing file is remembered so load will not try it again. In normal
            // mode it is reported as an error, but only if it is still the file being loaded.
            if ("com.evdenix.djlivemusik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.evdenix.djlivemusik.extra.FILENAME");
                if (intent.getBooleanExtra("com.evdenix.djlivemusik.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (null != filename) {
                        if (filename.equals(loadingFilename)) {
                            sendError();
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }

            if ("com.evdenix.djlivemusik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.evdenix.djlivemusik.extra.FILENAME");
                // Merge-mode errors are dropped without a broadcast, and the file is not marked as
                // not found, so a later load call tries it again.
                if (!intent.getBooleanExtra("com.evdenix.djlivemusik.extra.MERGE_AND_DELETE", false)) {
                    if (null != filename) {
                        if (filename.equals(loadingFilename)) {
                            sendError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes filename the current cache. If the registry has no map for it, an empty map becomes
     * current and registered, and the loader is started to fill it. Otherwise the registered map
     * receives this service's listeners and, when mergePrevious is set, absorbs the outgoing map.
     * For example, selectCache("b") while "a" is current saves "a", then calls this with false;
     * the later LOADED reply for "b" calls it again with true.
     */
    private void switchCache(String filename, boolean mergePrevious) {
        AudioCacheMap audioCacheMap = getCacheMap(filename);
        if (null == audioCacheMap) {
            // The constructor supplies the delete listener; the status listener has to be attached
            // separately so that changes to the new map are broadcast.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            audioCacheMap.deleteListener = mapListener;
            audioCacheMap.statusListener = itemListener;
            if (mergePrevious) {
                if (null != cacheMap) {
                    if (audioCacheMap != cacheMap) {
                        audioCacheMap.mergeFrom(cacheMap);
                    }
                }
            }
            cacheMap = audioCacheMap;
        }
        currentFilename = filename;
    }

    private boolean hasChanges() {
        // Strict comparison: a change stamped in the same millisecond as the start of the last
        // completed save counts as saved. Both times start at 0, so a new instance has no changes
        // until a status event occurs.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused; callers change only the content text and the progress. It posts
     * to the "audio_cache" channel, which onCreate creates on Android O and later. Because it is
     * ongoing and alerts only once, progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /* Save the current cache map under the given filename. */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Created on demand, because every removal path sets the set back to null when it becomes
     * empty.
     */
    private void addPending(String key) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /* Status and progress notifications */
    private static final String BROADCAST_STATUS_CHANGE = "com.evdenix.djlivemusik.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Local broadcasts for clients. DOWNLOADED, DOWNLOADING, ALREADY_IN_CACHE and DELETED carry
     * FROM_URI and TO_PATH; CANCELLED, SAVED and LOADED carry FILENAME; ERROR carries FILE and,
     * from sendErrorMessage, also ERROR_MESSAGE.
     */
    public static final String BROADCAST_DOWNLOADED = "com.evdenix.djlivemusik.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.evdenix.djlivemusik.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.evdenix.djlivemusik.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.evdenix.djlivemusik.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.evdenix.djlivemusik.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.evdenix.djlivemusik.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.evdenix.djlivemusik.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.evdenix.djlivemusik.AudioCache.broadcast.LOADED";

    /**
     * Raised only in download, when a download is actually handed to the downloader, and lowered
     * by end events for pending or current-cache keys; it is clamped at zero. When it returns to
     * zero, the service leaves the foreground.
     */
    private int activeDownloads;

    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evdenix.djlivemusik.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evdenix.djlivemusik.extra.FROM_URI", url);
        intent.putExtra("com.evdenix.djlivemusik.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evdenix.djlivemusik.extra.FROM_URI", url);
        intent.putExtra("com.evdenix.djlivemusik.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evdenix.djlivemusik.extra.FROM_URI", url);
        intent.putExtra("com.evdenix.djlivemusik.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String key, String path) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evdenix.djlivemusik.extra.FROM_URI", key);
        intent.putExtra("com.evdenix.djlivemusik.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The three error senders fill the extras differently: this one puts an empty string in FILE;
     * the one-argument form puts its message text in FILE; sendErrorMessage puts the key in FILE
     * and the text in ERROR_MESSAGE.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evdenix.djlivemusik.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void sendError(String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evdenix.djlivemusik.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evdenix.djlivemusik.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evdenix.djlivemusik.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evdenix.djlivemusik.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Absolute path of a cached file from its CacheItem.path, which is the file's name in the
     * cache directory.
     */
    public final String getCachedFilePath(String path) {
        // The name is resolved against AudioCacheMap.getCacheDirectory() rather than against the
        // current map's directory.
        return new File(AudioCacheMap.getCacheDirectory(), path).getAbsolutePath();
    }

    /* ==== AudioCacheControl interface === */

    @Override
    public final void selectCache(String filename) {
        // filename must not be null; an empty name is ignored. Selecting the current file again
        // does nothing.
        if (filename.length() > 0) {
            if (null != cacheMap) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // With no cache selected yet, the map built in onCreate holds any items set so
                // far; switching with a merge carries them into the first cache that is selected.
                if ((null == currentFilename) || (currentFilename.length() <= 0)) {
                    switchCache(filename, true);
                    return;
                }
                // The outgoing map is registered and saved under its own name before the switch.
                // The switch then happens without a merge, so the two caches stay separate.
                AudioCacheService.putCacheMap(currentFilename, cacheMap);
                // Schedule saving the current cache map.
                saveCache(currentFilename);
            }
            switchCache(filename, false);
        }
    }

    /* Is the file pending download (queued or in-progress)? */
    final boolean isPending(String key) {
        // Null-safe: returns false for a null key or when nothing is pending.
        boolean result = false;

        if (null != pendingDownloads) {
            if (null != key) {
                result = pendingDownloads.contains(key);
            }
        }

        return result;
    }

    @Override
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A key that is already pending returns true without starting a second download, even when
        // overwrite is set.
        if (isPending(key)) {
            return true;
        }
        if (null != cacheMap) {
            if (null != key) {
                if (key.length() > 0) {
                    String targetPath;
                    // A download is needed when overwrite is set, when there is no entry, or when
                    // the entry's file is missing. targetPath is assigned only in the third test,
                    // and the else branch is reached only when all three tests fail, so the third
                    // test has always run and targetPath is set there. Example: an entry exists,
                    // its file exists and overwrite is false, so the item becomes READY and
                    // ALREADY_IN_CACHE is sent with that path.
                    if (overwrite || !cacheMap.hasEntry(key) || !(new File(targetPath = cacheMap.getPath(key))).exists()) {
                        // With caching disabled, the method falls through to return false and
                        // leaves the item's status unchanged.
                        if (CachePreferences.isEnabled()) {
                            cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                            File downloadDirectoryFile = new File(cacheMap.getDirectory());
                            downloadDirectoryFile.mkdirs();
                            // The path from createPath replaces any stored path before the
                            // downloader is told where to write.
                            targetPath = cacheMap.createPath(key);
                            cacheMap.setPath(key, targetPath);
                            Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("com.evdenix.djlivemusik.extra.FROM_URI", key);
                            intent.putExtra("com.evdenix.djlivemusik.extra.TO_PATH", cacheMap.getPath(key));
                            intent.putExtra("com.evdenix.djlivemusik.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.evdenix.djlivemusik.extra.AUTOPLAY", autoplay);
                            // The downloader sends this name back as AUDIO_CACHE_FILENAME. If
                            // another cache has been selected by the time the download finishes,
                            // FileDownloaderReceiver treats the event as foreign and forwards it
                            // to the updater for this cache.
                            intent.putExtra("com.evdenix.djlivemusik.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            intent.putExtra("com.evdenix.djlivemusik.extra.TIMESTAMP", System.currentTimeMillis());
                            if (null != pendingIntent) {
                                intent.putExtra("com.evdenix.djlivemusik.extra.AUTOPLAY_INTENT", pendingIntent);
                            }
                            intent.putExtra("com.evdenix.djlivemusik.extra.OVERWRITE", false);
                            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                            unacceptableMimeTypes.add("text/html");
                            intent.putStringArrayListExtra("com.evdenix.djlivemusik.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                            // The count rises and the foreground notification starts only for a
                            // download that is started, whose end event counts it down again.
                            Notification notification = getNotificationBuilder().setContentText("").build();
                            // Each started download raises the count and calls startForeground
                            // again; the same id means each call replaces the single download
                            // notification.
                            activeDownloads++;
                            startForeground(R.id.audio_download_notification, notification);
                            startService(intent);
                            // The pending mark makes a repeated request return early and lets the
                            // matching end event lower activeDownloads.
                            addPending(key);
                            return true;
                        }
                    } else {
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        sendAlreadyInCache(key, targetPath);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String key) {
        // Only a QUEUED or DOWNLOADING item is cancelled, by sending a CANCEL action to the
        // downloader. The status is not changed here; the downloader's CANCELLED broadcast updates
        // it.
        if (null != cacheMap) {
            if (null != key) {
                if (key.length() > 0) {
                    CacheItem.Status status = cacheMap.getStatus(key);
                    if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                        Intent intent = new Intent("com.evdenix.djlivemusik.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.evdenix.djlivemusik.extra.FROM_URI", key);
                        intent.putExtra("com.evdenix.djlivemusik.extra.TIMESTAMP", System.currentTimeMillis());
                        intent.putExtra("com.evdenix.djlivemusik.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        startService(intent);
                    }
                }
            }
        }
    }

    @Override
    public final boolean deleteCached(final String key) {
        // Returns true once caching is enabled and the key has an entry, even before the
        // background delete finishes and even when the stored path is empty. If the file is
        // already missing, the flag and status are reset at once and no DELETED broadcast is sent.
        boolean result = false;
        if (null != cacheMap) {
            if (null != key) {
                if (key.length() > 0) {
                    if (CachePreferences.isEnabled()) {
                        if (cacheMap.hasEntry(key)) {
                            final String path = cacheMap.getPath(key);
                            if (null != path) {
                                if (path.length() > 0) {
                                    File file = new File(path);
                                    if (file.exists()) {
                                        new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean isDeleted) {
                                                // Runs when the background delete finishes. On
                                                // success the item is cleared and DELETED is
                                                // broadcast; on failure only an error message is
                                                // sent and the entry is left unchanged.
                                                if (isDeleted) {
                                                    cacheMap.setFlag(key, false);
                                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                                    sendDeleted(key, path);
                                                } else {
                                                    sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        }).execute(path);
                                    } else {
                                        cacheMap.setFlag(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                    }
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String key) {
        CacheItem result;
        // After onDestroy has cleared the map, this returns CacheItem.empty() instead of looking
        // anything up.
        if (null != cacheMap) {
            result = cacheMap.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        // These setters do nothing while no map exists; otherwise status changes go through the
        // map and so reach itemListener.
        if (null != cacheMap) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemProgress(String key, int percent) {
        if (null != cacheMap) {
            cacheMap.setProgress(key, percent);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (null != cacheMap) {
            cacheMap.setFlag(key, flag);
        }
    }

    @Override
    public final boolean isDownloaded(String key) {
        // Without a map, this reports false.
        boolean result = false;
        if (null != cacheMap) {
            result = cacheMap.isDownloaded(key);
        }
        return result;
    }

    @Override
    public final boolean isInCache(String key) {
        boolean result = false;
        if (null != cacheMap) {
            result = cacheMap.hasEntry(key);
        }
        return result;
    }

    @Override
    public final String getFilePath(String key) {
        // The empty string is returned only when there is no map; otherwise the result is whatever
        // the map stores for the key.
        String result = "";
        if (null != cacheMap) {
            result = cacheMap.getPath(key);
        }
        return result;
    }

    @Override
    public final void load(String filename) {
        // filename must not be null. This merges another cache file into the current map: files
        // marked not found and the current file are skipped, and the loader is started in
        // merge-and-delete mode. loadingFilename is not set, so the normal-load guards do not
        // apply to this request.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences;
                sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (null != sharedPreferences) {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.evdenix.djlivemusik.extra.FILENAME", filename);
                    intent.putExtra("com.evdenix.djlivemusik.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Local callers get a binder that wraps this service instance and call the
        // AudioCacheControl methods on it directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The "audio_cache" channel must exist before any startForeground on Android O and later.
        // Low importance, secret lockscreen visibility, and no badge, lights or vibration keep the
        // download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map, so this replaces only a null map or the
        // shared EMPTY map. The status listener is attached here because the initializer passed
        // only the delete listener.
        if ((null == cacheMap) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;

        // Each receiver is created and registered once; creating the saver and loader receivers
        // also resets their in-progress filenames.
        if (null == downloaderReceiver) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.evdenix.djlivemusik.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evdenix.djlivemusik.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evdenix.djlivemusik.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.evdenix.djlivemusik.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evdenix.djlivemusik.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.evdenix.djlivemusik.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.evdenix.djlivemusik.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evdenix.djlivemusik.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.evdenix.djlivemusik.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.evdenix.djlivemusik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.evdenix.djlivemusik.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.evdenix.djlivemusik.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.evdenix.djlivemusik.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.evdenix.djlivemusik.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.evdenix.djlivemusik.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no later reply reaches a map that this method
        // is about to clear.
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was cleared just above, so this final save is not dropped as a repeat of
        // a save already running. The map stays in the static registry under currentFilename for
        // the saver to read.
        saveCurrentIfChanged();
        if (null != cacheMap) {
            // Detaching the listeners stops the registered map from calling back into this
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every intent must carry an action, because action.equals is called on it. Every path
        // returns START_NOT_STICKY, so the system does not restart the service with a null intent.
        String action = intent.getAction();

        if (action.equals("com.evdenix.djlivemusik.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.evdenix.djlivemusik.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty filename falls back to currentFilename; if neither is set,
            // saveCache gets an empty name and startSaver ignores it.
            String fileName = intent.getStringExtra("com.evdenix.djlivemusik.extra.FILENAME");
            if ((null == fileName) || (fileName.length() == 0)) {
                if ((null != currentFilename) && (currentFilename.length() > 0)) {
                    fileName = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED the save runs only when hasChanges is true, for example when
            // lastChangeTime is 5000 and lastSaveTime is 4000.
            boolean onlyIfChanged = intent.getBooleanExtra("com.evdenix.djlivemusik.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.evdenix.djlivemusik.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.evdenix.djlivemusik.extra.FILENAME");
            if ((null == fileName) || (fileName.length() == 0)) {
                if ((null != currentFilename) && (currentFilename.length() > 0)) {
                    fileName = currentFilename;
                }
            }
            // This starts the loader without switching caches, and the LOADED reply is acted on
            // only if this file is current at that time. A null name is ignored.
            startLoader(fileName);
        } else if (action.equals("com.evdenix.djlivemusik.AudioCache.action.SET_ITEM")) {
            /* Nothing to do for this request. */
        } else if (action.equals("com.evdenix.djlivemusik.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.evdenix.djlivemusik.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evdenix.djlivemusik.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evdenix.djlivemusik.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.evdenix.djlivemusik.extra.AUTOPLAY_INTENT");
            // A missing FROM_URI reaches download as null, which returns false without starting
            // anything.
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.evdenix.djlivemusik.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.evdenix.djlivemusik.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }
}
