/*
 * Answers the cache settings with constants: caching is always on, and queued tracks are never
 * downloaded automatically.
 */
package com.evdenix.djlivemusik;

/**
 * The cache settings. The app has no settings screen, so they are fixed at their defaults:
 * downloaded files are cached and kept, and queued tracks are not downloaded on their own.
 */
public final class CachePreferences {

    private CachePreferences() {
    } // CachePreferences()

    public static boolean isEnabled() {
        return true;
    } // isEnabled()

    public static boolean isAutoDownloadEnabled() {
        return false;
    } // isAutoDownloadEnabled()

} // class CachePreferences
