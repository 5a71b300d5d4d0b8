/*
 * Shows the track-info dialog for an item from the item's own title and description only, with the
 * lookup fields blanked, after closing the progress dialog and clearing the info task and pending
 * item.
 */
package com.evdenix.djlivemusik;

final class Audio487211ShowInfoTask implements Runnable {
    final Audio487211 audio;
    final AudioItem item;

    Audio487211ShowInfoTask(Audio487211 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio487211.DIALOG_GETTING_TRACK_INFO);
        Audio487211.clearInfoTask(audio);
        Audio487211.clearPendingItem(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio487211.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio487211.DIALOG_TRACKINFO);
    }

}
