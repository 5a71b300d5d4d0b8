/*
 * Fills the owner's track-info fields from a lookup result and opens the show-track-info dialog.
 * Before that, it closes the progress dialog and clears the owner's info task.
 */
package com.evdenix.djlivemusik;

final class Audio495021InfoCallback implements InfoCallback {
	final Audio495021 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(Audio495021.DIALOG_GETTING_TRACK_INFO);
		Audio495021.clearInfoTask(owner);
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
		Audio495021.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio495021.clearPendingItem(owner);
		owner.showDialog(Audio495021.DIALOG_SHOW_TRACK_INFO);
	}

	Audio495021InfoCallback(final Audio495021 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
