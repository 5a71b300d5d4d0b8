package com.evdenix.djlivemusik;

/**
 * Forwards media info to the owner and records the URL of failed lookups.
 */
final class Audio495021TrackCallback implements StreamStatsFetcher.TrackCallback {
	final Audio495021 owner;
	final AudioItem item;

	@Override
	public final void onStreamStats(final StreamStats mediaInfo) {
		Audio495021.showLookupResult(owner, item, mediaInfo);
	}

	@Override
	public final void onError(final String url, final int err) {
		if (StreamStatsFetcher.ERROR_BAD_STATS == err || StreamStatsFetcher.ERROR_NO_STATS == err) {
			owner.lastBadUrl = url;
		}
	}

	Audio495021TrackCallback(final Audio495021 audio, final AudioItem ai) {
		owner = audio;
		item = ai;
	}
}
