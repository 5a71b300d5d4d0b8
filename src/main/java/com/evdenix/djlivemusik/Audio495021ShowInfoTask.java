/*
 * Used when the item alone is shown without any lookup result. It closes the progress dialog first
 * and clears the owner's info task and pending item before filling the fields.
 */
package com.evdenix.djlivemusik;

/**
 * Opens the track-info dialog with only title and description filled; artist, album, year and
 * shoutcast are all set empty.
 */
final class Audio495021ShowInfoTask implements Runnable {
	final Audio495021 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(Audio495021.DIALOG_GETTING_TRACK_INFO);
		Audio495021.clearInfoTask(owner);
		Audio495021.clearPendingItem(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll reset and the showingTrackInfo flag both come before showDialog, the same
		// order the lookup callback uses.
		Audio495021.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(Audio495021.DIALOG_SHOW_TRACK_INFO);
	}

	Audio495021ShowInfoTask(final Audio495021 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
