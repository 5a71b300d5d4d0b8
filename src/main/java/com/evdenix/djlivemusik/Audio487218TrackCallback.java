/*
 * Bound to one item at construction, which is passed on with every stats result to
 * Audio487218.showLookupResult.
 */
package com.evdenix.djlivemusik;

/**
 * Forwards stream stats to the owner and records the URL of failed lookups.
 */
final class Audio487218TrackCallback implements StreamStatsFetcher.TrackCallback {
	final Audio487218 owner;
	final AudioItem item;

	@Override
	public final void onStreamStats(final StreamStats stats) {
		Audio487218.showLookupResult(owner, item, stats);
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

	Audio487218TrackCallback(final Audio487218 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
