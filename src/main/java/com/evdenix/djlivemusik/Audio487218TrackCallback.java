package com.evdenix.djlivemusik;

/**
 * Forwards media info to the owner and records the URL of failed lookups.
 */
final class Audio487218TrackCallback implements StreamStatsFetcher.TrackCallback {
	final Audio487218 owner;
	final AudioItem item;

	@Override
	public final void onStreamStats(final StreamStats mediaInfo) {
		Audio487218.showLookupResult(owner, item, mediaInfo);
	}

	@Override
	public final void onError(final String url, final int err) {
		if (StreamStatsFetcher.ERROR_BAD_STATS == err || StreamStatsFetcher.ERROR_NO_STATS == err) {
			owner.lastBadUrl = url;
		}
	}

	Audio487218TrackCallback(final Audio487218 audio, final AudioItem ai) {
		owner = audio;
		item = ai;
	}
}
