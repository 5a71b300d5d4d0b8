/*
 * Bound to one item at construction, which is passed on with every stats result to
 * Audio495021.showLookupResult.
 */
package com.evdenix.djlivemusik;

/**
 * Forwards stream stats to the owner and records the URL of failed lookups.
 */
final class Audio495021TrackCallback implements StreamStatsFetcher.TrackCallback {
	final Audio495021 owner;
	final AudioItem item;

	@Override
	public final void onStreamStats(final StreamStats stats) {
		Audio495021.showLookupResult(owner, item, stats);
	}

	@Override
	public final void onError(final String url, final int errorType) {
		// Only bad-stats and no-stats errors overwrite lastBadUrl, so it keeps the latest such
		// URL; other error types leave it as it was.
		if (StreamStatsFetcher.ERROR_BAD_STATS == errorType
				|| StreamStatsFetcher.ERROR_NO_STATS == errorType) {
			owner.lastBadUrl = url;
		}
	}

	Audio495021TrackCallback(final Audio495021 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
