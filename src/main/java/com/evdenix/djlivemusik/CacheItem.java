/*
 * Holds one cache entry's mutable state: a status shared by the download and play phases, the keep
 * flag, the cached file name and the progress; the copy constructor lets the map hand out
 * snapshots.
 */
package com.evdenix.djlivemusik;

/**
 * One entry of an AudioCacheMap: what the cache knows about one track, by its URI.
 * AudioCacheMap.getItem hands out copies, so a CacheItem read by a screen does not change under it.
 */
public class CacheItem {

    /**
     * Download states (NONE .. DOWNLOADED, CANCELLED, ERROR) and play states (READY .. STOPPED)
     * share this one field; the screens set the play states, the cache service the others.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    } // enum Status

    public Status status = Status.NONE;
    /** The downloaded file is kept for offline play. */
    public boolean keep;
    /** Name of the cached file in the cache directory, "" when none; see AudioCacheService.getCachedFilePath. */
    public String path = "";
    /** Playback progress, in percent. */
    public int progress;

    public CacheItem() {
    } // CacheItem()

    /**
     * Copies every field one by one, so a field added to the class must be added here too, or the
     * copies handed out by getItem would carry its default instead.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        keep = other.keep;
        path = other.path;
        progress = other.progress;
    } // CacheItem()

    /**
     * The item of a key the cache does not know: status NONE, no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    } // empty()

} // class CacheItem
