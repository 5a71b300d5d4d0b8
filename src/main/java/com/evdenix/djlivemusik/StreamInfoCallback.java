package com.evdenix.djlivemusik;

/**
 * Receives what a StreamInfoTask found out about a live stream item, on the main thread.
 */
interface StreamInfoCallback {

    /**
     * The stream's stats; StreamStats.empty() when its server answered without usable stats.
     */
    void onInfoReady(AudioItem item, StreamStats info);

    /** The stream's server could not be asked. */
    void onGetInfoError(AudioItem item, Exception error);

    /** The lookup was cancelled. */
    void onGetInfoCancelled(AudioItem item);

} // interface StreamInfoCallback
