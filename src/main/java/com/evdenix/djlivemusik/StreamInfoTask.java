/*
 * Chooses its reporting mode by constructor: exactly one of trackCallback and infoCallback is
 * non-null, and item is set only along with infoCallback. doInBackground runs on the worker
 * thread, keeps the URL in url and leaves a failure in the inherited error field. onPostExecute
 * then reads both on the main thread to pick the callback.
 */
package com.evdenix.djlivemusik;

/**
 * Fetches the SHOUTcast stats of a live stream: execute(streamUrl). Reports on the main thread to
 * either a StreamStatsFetcher.TrackCallback or a StreamInfoCallback.
 * <p>
 * TrackCallback: onStreamStats(stats) on success; on failure onError(streamUrl, type) with a
 * StreamStatsFetcher.ERROR_ type, then onStreamStats(StreamStats.empty()) so the item's basic info
 * is shown. StreamInfoCallback: onInfoReady(item, stats) on success and, when the server answered
 * without usable stats, with StreamStats.empty(); onGetInfoError when there was no answer;
 * onGetInfoCancelled after cancel.
 */
class StreamInfoTask extends TrackInfoTask<String, StreamStats> {

    private final StreamStatsFetcher.TrackCallback trackCallback;
    private final StreamInfoCallback infoCallback;
    private final AudioItem item;
    private String url;

    StreamInfoTask(StreamStatsFetcher.TrackCallback callback) {
        trackCallback = callback;
        infoCallback = null;
        item = null;
    } // StreamInfoTask()

    StreamInfoTask(StreamInfoCallback callback, AudioItem item) {
        trackCallback = null;
        infoCallback = callback;
        this.item = item;
    } // StreamInfoTask()

    @Override
    protected StreamStats doInBackground(String... urls) {
        url = urls[0];
        try {
            return StreamStatsFetcher.fetch(url);
        }
        catch (StreamStatsFetcher.StatsException e) {
            // Only StatsException is caught, the one checked exception fetch declares, so the cast
            // in onPostExecute holds for the null returned here.
            error = e;
            return null;
        }
    } // doInBackground()

    @Override
    protected void onPostExecute(StreamStats stats) {
        // fetch never returns null itself, so null here means the catch in doInBackground ran.
        if (stats == null) {
            int type = ((StreamStatsFetcher.StatsException) error).type;
            if (trackCallback != null) {
                trackCallback.onError(url, type);
                trackCallback.onStreamStats(StreamStats.empty());
            }
            else if (type == StreamStatsFetcher.ERROR_NO_ANSWER) {
                infoCallback.onGetInfoError(item, error);
            }
            else {
                infoCallback.onInfoReady(item, StreamStats.empty());
            }
        } // if failed
        else if (trackCallback != null) {
            trackCallback.onStreamStats(stats);
        }
        else {
            infoCallback.onInfoReady(item, stats);
        }
    } // onPostExecute()

    @Override
    protected void onCancelled(StreamStats stats) {
        // A TrackCallback hears nothing on cancel; neither onError nor onStreamStats is called.
        if (infoCallback != null) {
            infoCallback.onGetInfoCancelled(item);
        }
    } // onCancelled()

} // class StreamInfoTask
