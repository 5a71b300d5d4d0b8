/*
 * Fills the owner's track-info fields from a lookup result and opens the track-info dialog. Before
 * that, it closes the progress dialog and clears the owner's info task.
 */
package com.evdenix.djlivemusik;

final class Audio487218InfoCallback implements InfoCallback {
	final Audio487218 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(Audio487218.DIALOG_GETTING_TRACK_INFO);
		Audio487218.clearInfoTask(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog. Artist, album and year are then set empty instead
		// of keeping values from an earlier track.
		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio487218.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio487218.clearPendingItem(owner);
		owner.showDialog(Audio487218.DIALOG_TRACKINFO);
	}

	Audio487218InfoCallback(final Audio487218 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
