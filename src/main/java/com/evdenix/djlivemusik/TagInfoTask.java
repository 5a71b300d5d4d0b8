/*
 * Delivers a tag lookup's result on the main thread to whichever callback its constructor was
 * given; exactly one of the two callback fields is set, and that choice decides every branch
 * below.
 */
package com.evdenix.djlivemusik;

/**
 * Base of the lookups that read a track's own tags (LocalFileInfoTask, RemoteInfoTask). Reports the
 * TrackInfo that doInBackground read (null when it failed) on the main thread to an InfoCallback,
 * or to a TrackInfoCallback (onInfoReady / onGetInfoError / onGetInfoCancelled), where the title
 * falls back to the item's own when the file has none.
 */
abstract class TagInfoTask<Params> extends TrackInfoTask<Params, TrackInfo> {

    private final InfoCallback infoCallback;
    private final TrackInfoCallback trackInfoCallback;
    private final AudioItem item;

    TagInfoTask(InfoCallback callback) {
        infoCallback = callback;
        trackInfoCallback = null;
        item = null;
    } // TagInfoTask()

    TagInfoTask(TrackInfoCallback callback, AudioItem item) {
        infoCallback = null;
        trackInfoCallback = callback;
        this.item = item;
    } // TagInfoTask()

    @Override
    protected void onPostExecute(TrackInfo info) {
        // An InfoCallback gets info as it is, null included, and never hears the error.
        if (infoCallback != null) {
            infoCallback.onTrackInfo(info);
        }
        else if (info == null) {
            // error is the inherited field that doInBackground sets when it fails.
            trackInfoCallback.onGetInfoError(item, error);
        }
        else {
            String title = info.title;
            // info.title starts as "" in TrackInfo, so it is never null here; the item's title
            // fills in only when the tag had none.
            if (title.length() == 0 && item != null) {
                title = item.title;
            }
            trackInfoCallback.onInfoReady(item, info.description, title, info.artist, info.album,
                    info.year);
        }
    } // onPostExecute()

    @Override
    protected void onCancelled(TrackInfo info) {
        // Only a TrackInfoCallback hears of the cancel; an InfoCallback hears nothing.
        if (trackInfoCallback != null) {
            trackInfoCallback.onGetInfoCancelled(item);
        }
    } // onCancelled()

} // class TagInfoTask
