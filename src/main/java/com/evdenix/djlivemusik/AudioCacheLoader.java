/*
 * Requests run one at a time on the IntentService worker thread. Each request ends in exactly one
 * local broadcast, so a listener can match every load request with its result.
 */
package com.evdenix.djlivemusik;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files directory and publishes its map
 * with AudioCacheService.putCacheMap. The result broadcast (LOADED, FILE_NOT_FOUND, CANCELLED for
 * a request without a filename, ERROR for an unreadable file) carries the request's extras, so
 * FILENAME and MERGE_AND_DELETE go back to the cache service.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    } // AudioCacheLoader()

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evdenix.djlivemusik.extra.FILENAME");
        String action;

        // A missing or empty filename never touches the file system.
        if ((null == filename) || (filename.length() == 0)) {
            action = "com.evdenix.djlivemusik.AudioCacheLoader.broadcast.CANCELLED";
        } else {
            try {
                // putCacheMap is reached only after read returns a fully parsed map, so a failed
                // read or parse publishes nothing.
                AudioCacheService.putCacheMap(filename, read(this, filename));
                action = "com.evdenix.djlivemusik.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.evdenix.djlivemusik.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = "com.evdenix.djlivemusik.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        // Because every category on an intent must appear in a receiver's filter, listeners must
        // declare CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, not only the filename.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // onHandleIntent()

    /**
     * The map stored in the named file of the app's files directory (AudioCacheSaver.write's
     * format). A missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // AtomicFile.readFully first restores a backup left by an unfinished write, then returns
        // the whole file, which is decoded as UTF-8 before parsing.
        byte[] bytes = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        return AudioCacheMap.fromJson(new JSONObject(new String(bytes, "UTF-8")));
    } // read()

} // class AudioCacheLoader
