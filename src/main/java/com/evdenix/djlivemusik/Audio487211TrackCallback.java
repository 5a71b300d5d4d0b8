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
    public final void onError(String html, int errorType)
    {
        switch (errorType)
        {
            // Only error types -3 and -1 keep the returned HTML. Other types are ignored.
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }

}
