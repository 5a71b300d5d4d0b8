/*
 * Handles SET_DOWNLOADED on IntentService's worker thread, after onStartCommand has put the
 * service in the foreground with the saver's notification. setDownloaded holds AudioCacheSaver's
 * class lock across reading, changing and writing, so it cannot interleave with a save. A map
 * still published by AudioCacheService is preferred over the file, so its unsaved changes are kept
 * in what gets written.
 */
package com.evdenix.djlivemusik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in the cache file it was made for
 * (AUDIO_CACHE_FILENAME) when that file is no longer the current one: KEY gets PATH, the keep flag
 * and DOWNLOADED. A map of that name still in memory is changed too, so switching back finds the
 * entry. The result broadcast (SAVED, CANCELLED for a request lacking the filename, key or path,
 * ERROR) carries the request's extras: KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT. Started with
 * startForegroundService, so each start puts it in the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    } // AudioCacheUpdater()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same notification id and content as the saver, so the two share one foreground
        // notification.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand()

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.evdenix.djlivemusik.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is dropped without a broadcast.
            return;
        }
        String filename = intent.getStringExtra("com.evdenix.djlivemusik.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evdenix.djlivemusik.extra.KEY");
        String path = intent.getStringExtra("com.evdenix.djlivemusik.extra.PATH");
        String action;

        // An empty string counts as missing, just like null.
        if ((null == filename) || (filename.length() == 0) || (null == key) || (key.length() == 0)
                || (null == path) || (path.length() == 0)) {
            action = "com.evdenix.djlivemusik.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                setDownloaded(filename, key, path);
                action = "com.evdenix.djlivemusik.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = "com.evdenix.djlivemusik.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so the receiver gets KEY, PATH and the autoplay
        // extras back unchanged.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // onHandleIntent()

    /**
     * Reads, changes and writes the file under the saver's lock, so a save of the same file cannot
     * come in between. A missing file is started afresh.
     */
    private void setDownloaded(String filename, String key, String path) throws IOException, JSONException {
        synchronized (AudioCacheSaver.class) {
            // A live map is changed in place, so its status listener runs on this worker thread.
            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
            if (null == audioCacheMap) {
                try {
                    // Only a missing file starts afresh; any other read error propagates and the
                    // request ends in ERROR.
                    audioCacheMap = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    audioCacheMap = new AudioCacheMap(null);
                }
            }
            // The path comes first, so the key's previous file is deleted. The status listener
            // then hears the keep change with the old status, and after that DOWNLOADED.
            audioCacheMap.setPath(key, path);
            audioCacheMap.setFlag(key, true);
            audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written, including any other unsaved changes a live map holds.
            AudioCacheSaver.write(this, filename, audioCacheMap);
        }
    } // setDownloaded()

} // class AudioCacheUpdater
