/*
 * Receives, outside the map's lock, each entry change together with the entry's current status.
 */
package com.evdenix.djlivemusik;

/**
 * Told by an AudioCacheMap when an entry changes (its status, or its keep flag).
 */
public interface AudioItemStatusListener {

    void onItemStatusChanged(String key, CacheItem.Status status);

} // interface AudioItemStatusListener
