/*
 * Runs each save request on IntentService's single worker thread: onStartCommand promotes the
 * service to the foreground before the request is queued, then onHandleIntent fetches the live map
 * by name and hands it to write. write is shared with AudioCacheUpdater and serialises every cache
 * file write on the class lock. AtomicFile keeps the previous file whole if a write fails partway.
 * buildNotification supplies the foreground notification for both services.
 */
package com.evdenix.djlivemusik;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that the cache service published under FILENAME to that file in the app's files
 * directory. The result broadcast is SAVED, CANCELLED (nothing published under the name) or ERROR,
 * with FILENAME. The cache service starts it with startForegroundService, so each start puts it in
 * the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    } // AudioCacheSaver()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the request is queued, so the foreground promotion that
        // startForegroundService requires happens at once. AudioCacheUpdater uses the same
        // notification id.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand()

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evdenix.djlivemusik.extra.FILENAME");
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
        String action;

        if (null == audioCacheMap) {
            action = "com.evdenix.djlivemusik.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                write(this, filename, audioCacheMap);
                action = "com.evdenix.djlivemusik.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                action = "com.evdenix.djlivemusik.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed so that a receiver can tell which file's save finished.
        broadcast.putExtra("com.evdenix.djlivemusik.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // onHandleIntent()

    /**
     * Replaces the named file of the app's files directory with the map's JSON form, all or
     * nothing. Saver and updater write one file at a time, under this class's lock.
     */
    static void write(Context context, String filename, AudioCacheMap audioCacheMap) throws IOException, JSONException {
        // The lock order is this class first, then the map's monitor inside toJson;
        // AudioCacheUpdater follows the same order.
        synchronized (AudioCacheSaver.class) {
            // Serialised before startWrite, so a JSONException leaves the existing file untouched.
            byte[] bytes = audioCacheMap.toJson().toString().getBytes("UTF-8");
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            FileOutputStream out = file.startWrite();
            try {
                out.write(bytes);
            } catch (IOException e) {
                // Discards the partial new file, keeps the previous one, and passes the error on
                // to onHandleIntent.
                file.failWrite(out);
                throw e;
            }
            // Commits the new content in place of the old file.
            file.finishWrite(out);
        }
    } // write()

    /**
     * The plain foreground notification of the saver and the updater, on the cache service's
     * "audio_cache" channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_audio_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    } // buildNotification()

} // class AudioCacheSaver
