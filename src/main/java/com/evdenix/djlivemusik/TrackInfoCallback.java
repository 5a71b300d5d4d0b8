package com.evdenix.djlivemusik;

/**
 * Receives the tags a LocalFileInfoTask or RemoteInfoTask read from an item's file, on the main
 * thread.
 */
interface TrackInfoCallback {

    /**
     * The file's tags; a missing tag is "", a missing title is the item's own title.
     */
    void onInfoReady(AudioItem item, String description, String title, String artist,
                     String album, String year);

    /** The file could not be read. */
    void onGetInfoError(AudioItem item, Exception error);

    /** The lookup was cancelled. */
    void onGetInfoCancelled(AudioItem item);

} // interface TrackInfoCallback
