/*
 * Handles the result of a track-info lookup for one AudioItem. It closes the progress dialog and
 * clears the activity's info task. It then fills the track-info fields from the item and the
 * lookup result and shows the track-info dialog.
 */
package com.evdenix.djlivemusik;

final class Audio487211InfoCallback implements InfoCallback {
    final Audio487211 audio;
    final AudioItem item;

    Audio487211InfoCallback(Audio487211 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The progress dialog is removed before the track-info dialog is shown with the new
        // fields.
        audio.removeDialog(Audio487211.DIALOG_GETTING_TRACK_INFO);
        Audio487211.clearInfoTask(audio);
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio487211.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio487211.clearPendingItem(audio);
        audio.showDialog(Audio487211.DIALOG_TRACKINFO);
    }

}
