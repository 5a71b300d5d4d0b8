/*
 * Hands a file's tag-reading result back to whoever asked for it.
 */
package com.evdenix.djlivemusik;

/**
 * Receives the tags of a file on the main thread: a TrackInfo, or null when the file could not be
 * read.
 */
interface InfoCallback {

    void onTrackInfo(TrackInfo info);

} // interface InfoCallback
