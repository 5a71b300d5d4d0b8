package com.evdenix.djlivemusik;

/**
 * Routes stream stats for one item back to the activity.
 */
final class Audio487211TrackCallback implements StreamStatsFetcher.TrackCallback {
    final Audio487211 audio;
    final AudioItem item;

    Audio487211TrackCallback(Audio487211 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamStats(StreamStats stats)
    {
        Audio487211.showLookupResult(audio, item, stats);
    }

    @Override
    public final void onError(String url, int errorType)
    {
        switch (errorType)
        {
            // Only a stats page that is missing or doesn't parse marks the URL as bad. Other types
            // are ignored.
            case StreamStatsFetcher.ERROR_BAD_STATS:
            case StreamStatsFetcher.ERROR_NO_STATS:
                audio.lastBadUrl = url;
                break;
        }
    }

}
