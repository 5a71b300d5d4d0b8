package com.evdenix.djlivemusik;

final class Audio487218$17 implements InfoCallback {
	final Audio487218 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio487218.access$5300(owner);
		owner.trackInfoTitle = item.title;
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
		Audio487218.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio487218.access$5500(owner);
		owner.showDialog(2);
	}

	Audio487218$17(final Audio487218 audio, final AudioItem ai) {
		owner = audio;
		item = ai;
	}
}
