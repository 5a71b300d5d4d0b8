/*
 * Handles one intent at a time on the IntentService worker thread, which keeps the network and
 * file work off the main thread. onHandleIntent runs the steps in order: copyToSoundFolder picks
 * the folder and opens the track through openTrack (asset, then cache, then HTTP), and register
 * writes the media store row. Only a row uri lets the default be changed. Every exception of the
 * chain is caught in onHandleIntent, which always sends exactly one broadcast per intent.
 */
package com.evdenix.djlivemusik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound. The screens
 * start it with the track (AUDIO_ITEM), the playlist's assets folder (AUDIO_FOLDER) and a
 * RingtoneManager type (RINGTONE_TYPE). The track's bytes are copied into the matching public
 * folder (Ringtones, Notifications or Alarms), the copy is registered with the media store
 * flagged for that type, and it becomes the default sound of that type. The outcome is sent
 * through LocalBroadcastManager as RINGTONE_SET, or ERROR when any step fails. Live streams never
 * get here; the screens refuse them.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.evdenix.djlivemusik.SetRingtoneService.AUDIO_ITEM";

    public static final String AUDIO_FOLDER = "com.evdenix.djlivemusik.SetRingtoneService.AUDIO_FOLDER";

    public static final String RINGTONE_TYPE = "com.evdenix.djlivemusik.SetRingtoneService.RINGTONE_TYPE";

    /**
     * RINGTONE_SET and ERROR are broadcast actions sent only through LocalBroadcastManager, so a
     * receiver must register with it to hear them.
     */
    public static final String RINGTONE_SET = "com.evdenix.djlivemusik.SetRingtoneService.RINGTONE_SET";

    public static final String ERROR = "com.evdenix.djlivemusik.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    } // SetRingtoneService()

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless every step, including setting the default, succeeded; it alone
        // chooses the broadcast action.
        boolean isSet = false;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            // A missing type means a ringtone. A type other than ringtone, notification or alarm
            // makes getSoundDirectory throw, which ends as an ERROR broadcast.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            File file = copyToSoundFolder(item, intent.getStringExtra(AUDIO_FOLDER), type);
            Uri soundUri = register(file, item, type);
            // A null uri from the media store insert means no default is set, and ERROR is
            // broadcast.
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                isSet = true;
            } // if registered
        } // try
        catch (IOException | RuntimeException e) {
            // Missing asset, failed download, unwritable folder, refused media store or settings.
            e.printStackTrace();
        } // catch
        Intent result = new Intent(isSet ? RINGTONE_SET : ERROR);
        // With the category added, only receivers whose filter also lists CATEGORY_DEFAULT match,
        // since a filter must hold every category of the intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    } // onHandleIntent()

    /**
     * Public folder for a RingtoneManager type: Ringtones, Notifications or Alarms. Throws for any
     * other type.
     */
    private static String getSoundDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        } // switch (type)
    } // getSoundDirectory()

    /**
     * Opens the track's bytes: an asset under the playlist folder (folder "music" and uri "a.mp3"
     * give "music/a.mp3"; no folder gives the uri alone), else the cached copy of the remote file
     * if the cache holds one, else the remote file over HTTP.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String filename = item.uri;
            // A null or empty folder leaves the uri as the asset path. A missing asset makes open
            // throw an IOException.
            if (folder != null && folder.length() > 0) {
                filename = folder + "/" + filename;
            } // if folder is non-empty
            return getAssets().open(filename);
        } // if asset
        // The cache is tried before the network, so a track already downloaded is not fetched
        // again.
        File cachedFile = findCachedFile(item.uri);
        if (cachedFile != null) {
            return new FileInputStream(cachedFile);
        } // if cached
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // HttpURLConnection follows redirects only within the same protocol, so an http-to-https
        // redirect ends up as a non-OK code below.
        connection.setInstanceFollowRedirects(true);
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            // Only the failing path disconnects. On success the returned stream stays open, and
            // copyToSoundFolder closes it.
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + " for " + item.uri);
        } // if not OK
        return connection.getInputStream();
    } // openTrack()

    /**
     * The cached copy of the remote file at this uri, looked up in the cache both screens select
     * ("audio_cache.dat"), which AudioCacheService publishes. Null when the cache has no complete
     * copy: no entry, a download still queued or running, or the file gone.
     */
    private static File findCachedFile(String uri) {
        // A null map counts as no cached copy.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isDownloaded(uri)) {
            CacheItem.Status status = cacheMap.getStatus(uri);
            String path = cacheMap.getPath(uri);
            // Besides isDownloaded, the status must not be QUEUED or DOWNLOADING, and the path
            // must name an existing file; an empty path means there is no file.
            if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
                && path.length() > 0 && new File(path).isFile()) {
                return new File(path);
            } // if complete file is there
        } // if cache deals with uri
        return null;
    } // findCachedFile()

    /**
     * Copies the track into the public folder for the type, under the last segment of its uri.
     * An earlier copy of the same name is replaced.
     */
    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getSoundDirectory(type));
        // An existing folder is reused. One that cannot be created aborts with an IOException
        // before any byte is read.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        } // if no folder
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.title;
        } // if uri has no file name
        File file = new File(directory, name);
        // The source is opened before the output file is created, so a track that cannot be opened
        // leaves no empty file behind.
        InputStream in = openTrack(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                } // while more bytes
            } // try
            finally {
                // Both streams are closed even when the copy fails, the output first.
                out.close();
            } // finally
        } // try
        finally {
            in.close();
        } // finally
        return file;
    } // copyToSoundFolder()

    /**
     * Adds the copy to the media store, flagged only for the given type. A row left by an earlier
     * copy at the same path is removed first. Returns the new row's uri, or null if the insert
     * failed.
     */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : file.getName());
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        } // if have artist
        // Exactly one of the three flags is true for the types getSoundDirectory accepts, and
        // IS_MUSIC is false so the copy is not marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The audio table, internal or external, is chosen from the path.
        Uri tableUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting any row with the same DATA path first keeps repeated calls for one track from
        // leaving several rows for one file.
        getContentResolver().delete(tableUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(tableUri, values);
    } // register()

} // class SetRingtoneService
