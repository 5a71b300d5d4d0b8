/*
 * Only selectCache and load work on whole cache files named by filename. Every other operation
 * addresses a single item by its string key.
 */
package com.evdenix.djlivemusik;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheControl {

    /** Makes the named cache file the current one, loading it when it is not in memory yet. */
    void selectCache(String filename);

    /** Merges the named cache file into the current cache and deletes it. */
    void load(String filename);

    boolean queueDownload(String key);

    /**
     * Of the two ways to start a download, only this one takes options: the overwrite and autoplay
     * flags and a PendingIntent. Both report their outcome as a boolean.
     */
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    void cancelDownload(String key);

    boolean deleteCached(String key);

    CacheItem getItem(String key);

    boolean isDownloaded(String key);

    boolean isInCache(String key);

    String getFilePath(String key);

    /**
     * These three setters each write one value on the item stored under the key: a status, a flag
     * or a percentage.
     */
    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int percent);

} // interface AudioCacheControl
