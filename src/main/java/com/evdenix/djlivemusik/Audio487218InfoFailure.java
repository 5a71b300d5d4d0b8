/*
 * Reports a failed track-info lookup for its owner. No item is held, so none of the owner's
 * track-info fields or showingTrackInfo change.
 */
package com.evdenix.djlivemusik;

import android.widget.Toast;

final class Audio487218InfoFailure implements Runnable {
	final Audio487218 owner;

	@Override
	public final void run() {
		// Closes the progress dialog and shows a long toast instead of the track-info dialog.
		owner.removeDialog(Audio487218.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio487218InfoFailure(final Audio487218 owner) {
		this.owner = owner;
	}
}
