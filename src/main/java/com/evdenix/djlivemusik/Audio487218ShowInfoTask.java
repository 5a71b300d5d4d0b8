/*
 * Used when the item alone is shown without any lookup result. It closes the progress dialog first
 * and clears the owner's info task and pending item before filling the fields.
 */
package com.evdenix.djlivemusik;

/**
 * Opens the track-info dialog with only title and description filled; artist, album, year and
 * shoutcast are all set empty.
 */
final class Audio487218ShowInfoTask implements Runnable {
	final Audio487218 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(Audio487218.DIALOG_GETTING_TRACK_INFO);
		Audio487218.clearInfoTask(owner);
		Audio487218.clearPendingItem(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll reset and the showingTrackInfo flag both come before showDialog, the same
		// order the lookup callback uses.
		Audio487218.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(Audio487218.DIALOG_TRACKINFO);
	}

	Audio487218ShowInfoTask(final Audio487218 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
