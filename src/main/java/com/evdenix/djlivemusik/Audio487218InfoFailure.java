package com.evdenix.djlivemusik;

import android.widget.Toast;

final class Audio487218InfoFailure implements Runnable {
	final Audio487218 owner;

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the track-info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	Audio487218InfoFailure(final Audio487218 audio) {
		owner = audio;
	}
}
