/*
 * Holds one CacheItem per track URI, storing only a bare file name and rebuilding the absolute
 * path against the cache directory whenever it is read. Mutators change entries through obtain
 * while holding the map's monitor, collect what changed, and only after releasing it call
 * notifyStatus and deleteReplaced. mergeFrom takes the other map's snapshot first and only then
 * locks this map, so no thread ever holds two maps' locks at once. toJson and fromJson turn the
 * whole table into one JSON object and back, which is what AudioCacheSaver writes and
 * AudioCacheUpdater rewrites.
 */
package com.evdenix.djlivemusik;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cache entries of one cache file, by key (the track's URI). The cache service changes it on
 * the main thread while the saver and updater read or change it on theirs, so every access holds
 * the map's lock. The status listener hears of status and keep flag changes, the delete listener
 * of files the map deleted; both are told outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told when the map has deleted a file that an entry no longer refers to.
     */
    public interface ItemDeleteListener {
        /**
         * key is the entry's URI, path is the absolute path of the file that was replaced, and
         * isDeleted is the result that FileDeleter reported. It is called from FileDeleter's
         * callback, never while the map's lock is held.
         */
        void onItemDeleted(String key, String path, boolean isDeleted);
    } // interface ItemDeleteListener

    /** A map that is never current: the service replaces it in onCreate. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Makes the file names that createPath hands out unique within the process. */
    private static final AtomicInteger sequence = new AtomicInteger();

    /**
     * Both listener fields are read without the lock, so notifyStatus and deleteReplaced copy them
     * into a local before the null check and the call.
     */
    ItemDeleteListener deleteListener;
    AudioItemStatusListener statusListener;
    /**
     * Guarded by this map's monitor. Stored CacheItems are changed in place, so outside code only
     * ever receives copies, from getItem and snapshot.
     */
    private final Map<String, CacheItem> entries = new HashMap<>();

    public AudioCacheMap(ItemDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    } // AudioCacheMap()

    /**
     * The cache directory: "audio_cache" in the app's cache directory, which Android publishes as
     * the java.io.tmpdir property of the app's process (the map has no Context to ask).
     */
    static String getCacheDirectory() {
        // Only builds the path; nothing here creates the directory.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    } // getCacheDirectory()

    public String getDirectory() {
        return getCacheDirectory();
    } // getDirectory()

    public synchronized boolean hasEntry(String key) {
        return entries.containsKey(key);
    } // hasEntry()

    /**
     * True for an entry the cache is dealing with: any status but NONE, which marks an entry whose
     * file is gone.
     */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = entries.get(key);
        return (null != item) && (item.status != CacheItem.Status.NONE);
    } // isDownloaded()

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = entries.get(key);
        // An unknown key also reports NONE, so only hasEntry tells an absent entry from one whose
        // status is NONE.
        return (null != item) ? item.status : CacheItem.Status.NONE;
    } // getStatus()

    /**
     * Creates the entry if needed; the status listener hears of an actual change.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            // The check and the write happen under the lock, so setting DOWNLOADED twice notifies
            // only once.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        notifyStatus(key, status);
    } // setStatus()

    /**
     * Sets the keep flag, creating the entry if needed; the status listener hears of an actual
     * change, with the entry's status.
     */
    public void setFlag(String key, boolean keep) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.keep == keep) {
                return;
            }
            item.keep = keep;
            // The status is captured under the lock so the listener gets the value that belonged
            // to this flag change, even if another thread changes the status before the notify.
            status = item.status;
        }
        notifyStatus(key, status);
    } // setFlag()

    /**
     * Playback progress of a known entry, in percent; unknown keys are ignored.
     */
    public synchronized void setProgress(String key, int percent) {
        CacheItem item = entries.get(key);
        if (null != item) {
            // No range check is made: any int is stored, and toJson writes it as is.
            item.progress = percent;
        }
    } // setProgress()

    /**
     * Absolute path of the key's file, "" when it has none.
     */
    public synchronized String getPath(String key) {
        CacheItem item = entries.get(key);
        if ((null == item) || (item.path.length() == 0)) {
            return "";
        }
        // The stored name is joined to the current cache directory, so callers always get an
        // absolute path or "".
        return new File(getDirectory(), item.path).getAbsolutePath();
    } // getPath()

    /**
     * Records a file of the cache directory (from createPath) for the key; the entry stores its
     * name. A file the entry referred to before is deleted.
     */
    public void setPath(String key, String path) {
        // Only the last segment survives. For example, ".../audio_cache/k3-0-a.mp3" is stored as
        // "k3-0-a.mp3", so the file must lie directly in the cache directory for getPath to find
        // it again.
        String name = new File(path).getName();
        String replaced;
        synchronized (this) {
            CacheItem item = obtain(key);
            replaced = item.path;
            item.path = name;
        }
        // Runs after the lock is released. Setting the same path again deletes nothing, because
        // deleteReplaced skips equal names.
        deleteReplaced(key, replaced, name);
    } // setPath()

    /**
     * A new path in the cache directory for a download of the key: a unique prefix and the last
     * segment of the URI. The file itself is not created.
     */
    public String createPath(String key) {
        String name = key;
        int end = name.length();
        // The name ends before any query, so that "?token=…" never becomes part of the file name.
        if (name.indexOf('?') >= 0) {
            end = name.indexOf('?');
        }
        // A fragment only shortens the name when it comes before the query; a '#' inside the query
        // is ignored.
        if ((name.indexOf('#') >= 0) && (name.indexOf('#') < end)) {
            end = name.indexOf('#');
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            // Keeps the last 64 characters, so the extension survives a long name.
            name = name.substring(name.length() - 64);
        }
        // Base-36 milliseconds plus the process-wide counter. Two calls within the same
        // millisecond still differ, for example "…-0" and "…-1".
        String prefix = Long.toString(System.currentTimeMillis(), 36) + "-" + sequence.getAndIncrement();
        return new File(getDirectory(), prefix + "-" + name).getAbsolutePath();
    } // createPath()

    /**
     * A copy of the key's entry; CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        // The caller reads the copy without holding the lock; changing it has no effect on the
        // map.
        return (null != item) ? new CacheItem(item) : CacheItem.empty();
    } // getItem()

    /**
     * Takes in the entries of another map, which are the newer ones: an entry this map lacks is
     * copied; otherwise the other's file (with its keep flag) replaces this one's, whose file is
     * deleted, and the other's status and progress replace this one's unless the other's status is
     * NONE.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot holds the other map's lock only while it copies. If two threads merge a
        // into b and b into a at the same time, neither waits on the other.
        Map<String, CacheItem> theirs = other.snapshot();
        List<String> changedKeys = new ArrayList<>();
        List<CacheItem.Status> changedStatuses = new ArrayList<>();
        List<String[]> replaced = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                String key = entry.getKey();
                CacheItem their = entry.getValue();
                CacheItem mine = entries.get(key);
                if (null == mine) {
                    // The snapshot's copy is inserted directly, since nothing else refers to it. A
                    // new key is reported even when its status is NONE.
                    entries.put(key, their);
                    changedKeys.add(key);
                    changedStatuses.add(their.status);
                    continue;
                }
                // An empty path in the other map never clears this map's file, and the keep flag
                // only moves together with a path. Example: mine is {DOWNLOADED, "a.mp3"} and
                // theirs is {NONE, "b.mp3", keep}. Mine becomes "b.mp3" with keep set, "a.mp3" is
                // deleted, the status stays DOWNLOADED and no listener is told.
                if (their.path.length() > 0) {
                    if (!their.path.equals(mine.path)) {
                        // Records the key, the old name and the new name, so the old file can be
                        // deleted once the lock is released.
                        replaced.add(new String[] { key, mine.path, their.path });
                        mine.path = their.path;
                    }
                    mine.keep = their.keep;
                }
                if (their.status != CacheItem.Status.NONE) {
                    if (mine.status != their.status) {
                        mine.status = their.status;
                        changedKeys.add(key);
                        changedStatuses.add(their.status);
                    }
                    // Progress is copied even when the status is unchanged; only a change of
                    // status is reported to the listener.
                    mine.progress = their.progress;
                }
            }
        }
        // Old files are deleted before the status listener hears anything.
        for (String[] files : replaced) {
            deleteReplaced(files[0], files[1], files[2]);
        }
        for (int i = 0; i < changedKeys.size(); i++) {
            notifyStatus(changedKeys.get(i), changedStatuses.get(i));
        }
    } // mergeFrom()

    /**
     * The cache file's content: one object per key with its status, keep flag, file name and
     * progress.
     */
    synchronized JSONObject toJson() throws JSONException {
        // Synchronized so the table cannot change in the middle of serialising; the saver calls
        // this on its worker thread.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject itemJson = new JSONObject();
            // The enum's name is stored, so renaming a Status constant makes valueOf in fromJson
            // throw for files saved earlier.
            itemJson.put("status", item.status.name());
            itemJson.put("keep", item.keep);
            itemJson.put("path", item.path);
            itemJson.put("progress", item.progress);
            json.put(entry.getKey(), itemJson);
        }
        return json;
    } // toJson()

    /**
     * A map without listeners from toJson's form. An unknown status name throws
     * IllegalArgumentException.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // No listeners are set, so filling the map notifies no one and deletes no files.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getJSONObject, getString, getBoolean and getInt throw JSONException for a missing or
            // mistyped field, so one bad entry fails the whole load.
            JSONObject itemJson = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(itemJson.getString("status"));
            item.keep = itemJson.getBoolean("keep");
            item.path = itemJson.getString("path");
            item.progress = itemJson.getInt("progress");
            // Writes without the lock, which is possible only because the map has not been handed
            // to anyone yet.
            map.entries.put(key, item);
        }
        return map;
    } // fromJson()

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            // Each value is a new CacheItem, so the merging map can adopt it without sharing
            // objects with the other map.
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    } // snapshot()

    /**
     * The caller must hold the lock. A missing key gets a new CacheItem with its constructor
     * defaults, which is why setStatus and setFlag can create entries.
     */
    private CacheItem obtain(String key) {
        CacheItem item = entries.get(key);
        if (null == item) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    } // obtain()

    private void notifyStatus(String key, CacheItem.Status status) {
        AudioItemStatusListener listener = statusListener;
        if (null != listener) {
            listener.onItemStatusChanged(key, status);
        }
    } // notifyStatus()

    /**
     * Deletes the file named oldName unless it is the one still in use, and reports the outcome to
     * the delete listener.
     */
    private void deleteReplaced(final String key, String oldName, String newName) {
        // An empty old name means there was no file; an equal name means the file is still the one
        // in use.
        if ((oldName.length() == 0) || oldName.equals(newName)) {
            return;
        }
        final String oldPath = new File(getDirectory(), oldName).getAbsolutePath();
        // An old file that is already gone is skipped without telling the delete listener.
        if (new File(oldPath).exists()) {
            // The listener is read again inside the callback, so a listener set or cleared
            // meanwhile is respected.
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    ItemDeleteListener listener = deleteListener;
                    if (null != listener) {
                        listener.onItemDeleted(key, oldPath, deleted);
                    }
                }
            }).execute(oldPath);
        }
    } // deleteReplaced()

} // class AudioCacheMap
