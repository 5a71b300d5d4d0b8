/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView and sends play, pause,
 * seek and mode controls to a bound playback service. A playlist-manager service loads, expands
 * and saves the playlist, and all results come back as local broadcasts that the receivers copy
 * into the list and the controls. Most service calls first check that the service holds a playlist
 * matching this screen's, so another screen's playback is shown but not driven. onStart binds and
 * registers, and onStop undoes both. Repeat and shuffle modes live in shared preferences. The
 * context menu sets system sounds after two permission steps, shares track text and opens a
 * track-info dialog filled by background lookups.
 */
package com.evdenix.djlivemusik;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This class is the click listener for the control buttons and both callbacks of the playlist
 * adapter, so every list tap, row menu and button press ends up in one of its methods. The
 * receivers and the cache task are inner classes that read and write this activity's fields
 * directly, so they see the same playlist and service references.
 */
public class Audio487211 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        } // onReceive()

    } // class AudioCacheServiceReceiver

    /**
     * Mirrors playback-service broadcasts into the controls. Registered through
     * LocalBroadcastManager in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so this receiver can touch views
            // directly without posting to a handler.
            String action = intent.getAction();
            // This check comes before the action is dispatched, so state, position, text and error
            // broadcasts for another screen's playlist are all ignored.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.evdenix.djlivemusik.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evdenix.djlivemusik.extra.STATE");
                intent.getIntExtra("com.evdenix.djlivemusik.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the extra is missing and
                // IllegalArgumentException when it names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // This branch reads no title extra from the broadcast, so the title is
                        // taken from the service. The seek bar and current time are reset to 0
                        // because the track being prepared has no position yet.
                        if (playbackService != null) {
                            setTrackTitleText(playbackService.getNowPlayingText());
                        }
                        // updatePlayPauseButtons ANDs its argument with isPlayingPlaylist(). Pause
                        // is shown while preparing only for this playlist.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing: {
                        // refreshPlaybackUi reads duration, position and title again and posts a
                        // new progress tick. That tick is needed because the progress loop stops
                        // posting itself as soon as it finds the service not playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    } // case Playing
                    case Paused: {
                        // Only Paused starts the blink timer. Preparing, Playing and Stopped all
                        // end it through stopBlinking, which also leaves the time view visible.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    } // case Paused
                    case Stopped:
                        // onStop clears the cached seekBar, so look it up again before resetting
                        // it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop only when it isn't already the no-track
                        // placeholder; a null title is also left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                } // switch (state)
                // Rows show per-track state, so the whole list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } // if state changed
            else if ("com.evdenix.djlivemusik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the bar's max, which refreshPlaybackUi
                    // sets from the service duration.
                    int seekPosition = intent.getIntExtra("com.evdenix.djlivemusik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } // if position changed
            else if ("com.evdenix.djlivemusik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evdenix.djlivemusik.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track placeholder. Non-empty text is blanked
                // when the service is stopped and the title already shows something other than the
                // placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (playbackService != null && playbackService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } // if now-playing text changed
            else if ("com.evdenix.djlivemusik.broadcast.TRACK_CHANGED".equals(action)) {
            } // if track changed
            else if ("com.evdenix.djlivemusik.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evdenix.djlivemusik.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title unchanged.
                if (errorMessage != null) {
                    // The error text takes the title slot until a Preparing state or a now-playing
                    // text broadcast sets the title again.
                    setTrackTitleText(errorMessage);
                }
            } // if error
        } // onReceive()

    } // class AudioServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evdenix.djlivemusik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } // if ringtone was set
            else if ("com.evdenix.djlivemusik.SetRingtoneService.ERROR".equals(action)) {
            } // if error
        } // onReceive()

    } // class SetRingtoneReceiver

    /**
     * Handles broadcasts from the playlist manager service that loads, expands and saves this
     * screen's playlist. Registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evdenix.djlivemusik.Audio487211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's playlist
                // with the old local one. It is true only when the service exists and either has
                // no playlist or has one matching the old local playlist. A playlist from another
                // screen stays on the service.
                boolean replacePlaylistOnService = !(playbackService == null ||
                                                     (playbackService.getPlaylist() != null &&
                                                      !playbackService.getPlaylist().matches(Audio487211.this.playlist)));
                // The saved modes are read before this.playlist is replaced. Their fallback, used
                // only when preferences are unavailable, reads the local playlist, so it still
                // sees the old one's modes here.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
                // The manager leaves its result in a static slot, and the broadcast only signals
                // that it is ready. A null slot leaves the screen, the service and the saved file
                // untouched.
                Playlist playlist = Audio487211_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio487211.this.playlist = playlist;
                    // Repeat and shuffle modes from preferences override whatever the loaded
                    // playlist carried.
                    Audio487211.this.playlist.repeatMode = repeatMode;
                    Audio487211.this.playlist.playlistMode = playlistMode;
                    // Example: the service list matched the old local list, but the reloaded list
                    // no longer matches it. syncWithService then returns early without touching
                    // the service, and the replacePlaylistOnService step below is what moves the
                    // service onto the new list. When the new list does match, syncWithService has
                    // already handed it over and that step repeats the hand-over.
                    syncWithService(Audio487211.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A loaded playlist is written back so the saved file carries the repeat and
                    // shuffle modes applied just above.
                    savePlaylist();
                    if (replacePlaylistOnService) {
                        playbackService.setPlaylist(Audio487211.this.playlist);
                        playbackService.resumePosition = 0;
                    }
                    // This runs after the swap, so isPlayingPlaylist compares the service against
                    // the new local playlist when it enables or resets the controls.
                    refreshPlaybackUi();
                    // refreshPlaybackUi() does not start blinking, so a paused track on this
                    // playlist needs the blink timer restarted here.
                    if (playbackService != null && isPlayingPlaylist()
                            && playbackService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.evdenix.djlivemusik.Audio487211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the playlist is rebuilt from the resource arrays.
                // That also shows the refresh spinner.
                expandPlaylist();
            } // if expanding playlist
            else if ("com.evdenix.djlivemusik.Audio487211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as the loaded case. It must be evaluated before the local playlist is
                // swapped.
                boolean replacePlaylistOnService = !(playbackService == null ||
                                                     (playbackService.getPlaylist() != null &&
                                                      !playbackService.getPlaylist().matches(Audio487211.this.playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
                // The same static slot as in the loaded case. expandPlaylist stored an empty
                // playlist there, and the manager has since filled it.
                Playlist playlist = Audio487211_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio487211.this.playlist = playlist;
                    Audio487211.this.playlist.repeatMode = repeatMode;
                    Audio487211.this.playlist.playlistMode = playlistMode;
                    syncWithService(Audio487211.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // No savePlaylist() on this path: expandPlaylist() already asks the manager to
                    // save after expanding.
                    if (replacePlaylistOnService) {
                        playbackService.setPlaylist(Audio487211.this.playlist);
                        playbackService.resumePosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back, so it cannot stay on
                // after an expand.
                hideRefreshSpinner();
            } // if done expanding playlist
            else if ("com.evdenix.djlivemusik.Audio487211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } // if saved playlist
            else if ("com.evdenix.djlivemusik.Audio487211.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status key uses the shared PlaylistManager extra prefix, like the FILENAME
                // and MAX_AGE extras this screen sends, not this screen's broadcast prefix.
                String statusName = intent.getStringExtra("com.evdenix.djlivemusik.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the extra names no PlaylistStatus
                    // constant. Only expanding shows the spinner, so only that error has to hide
                    // it.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;  // if error loading or saving
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        } // if error expanding
                        default:
                            break;
                    } // switch (status)
                } // if statusName != null
            } // if error
        } // onReceive()

        /**
         * Copies the service's current track and playback state into a freshly loaded playlist
         * object, then gives that object to the service with resume position 0. If the service
         * holds a different, non-matching playlist, it returns early and leaves the service
         * untouched.
         */
        private void syncWithService(Playlist playlist) {
            if (playbackService != null && playlist != null) {
                // servicePlaylist is null when nothing has been given to the service yet. That
                // case skips the index carry-over and goes straight to handing over the new
                // playlist.
                Playlist servicePlaylist = playbackService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.checkState();
                    // Callers assign the new playlist to Audio487211.this.playlist first, so this
                    // asks whether the service already holds that very object. If it does, there
                    // is no index to carry over.
                    if (!servicePlaylist.isSameAs(Audio487211.this.playlist)) {
                        if (!servicePlaylist.matches(playlist)) {
                            return;
                        } // if not playing matching playlist
                        // Example: the service playlist's index is 2, and its item 2 is the item
                        // the service reports as current. Then 2 is carried over, provided the new
                        // playlist also has a valid index 2. If the item differs, the current item
                        // is searched for in the new playlist instead.
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        // The service playlist's own index is used only when it points at the item
                        // the service reports as current. Otherwise the current item is looked up
                        // in the new playlist, first with indexOf and then by URI.
                        if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), playbackService.getCurrentItem())) {
                            AudioItem audioItem = playbackService.getCurrentItem();
                            if (audioItem != null) {
                                trackIndex = playlist.indexOf(audioItem);
                                if (trackIndex == -1) {
                                    trackIndex = playlist.indexOfUri(audioItem.uri);
                                }
                            }
                            else {
                                trackIndex = -1;
                            }
                        }
                        // A -1 or out-of-range index leaves the new playlist's current index as it
                        // was loaded.
                        if (playlist.isValidIndex(trackIndex)) {
                            playlist.setCurrentIndex(trackIndex);
                        }
                    } // if not playing main playlist
                    // This runs whenever the service has a playlist, including when it is the same
                    // object as the local one.
                    playlist.playbackState = playbackService.getState();
                } // if state exists
                // Also reached when the service has no playlist, so an empty service receives this
                // one.
                playbackService.setPlaylist(playlist);
                playbackService.resumePosition = 0;
            } // if have service and playlist
        } // syncWithService()

    } // class PlaylistManagerReceiver

    /**
     * Background pass that reconciles each playlist item's cache entry with the caching settings
     * and the player state. It returns whether any entry changed so onPostExecute can redraw the
     * list. activity must be assigned before execute(), because it is dereferenced without a
     * check.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Read on the background thread and again in onPostExecute. It supplies the playlist, the
         * cache and playback services, and the cached-file check.
         */
        Audio487211 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            AudioItem currentItem;
            // Becomes true whenever any entry is rewritten. The current item's mark is rewritten
            // on every pass while it plays or is paused, so such a pass always asks for a redraw.
            boolean needUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so a change made during a pass applies
                // from the next one.
                final boolean cachingEnabled = CachePreferences.isEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.playbackService != null) {
                    boolean playingMatchingPlaylist =
                            activity.playlist.matches(activity.playbackService.getPlaylist());
                    if (playingMatchingPlaylist) {
                        currentItem = activity.playbackService.getCurrentItem();
                    }
                    else {
                        // When the service is playing another playlist, no item counts as current.
                        // Any PLAYING or STREAMING mark below is then turned into STOPPED.
                        currentItem = AudioItem.empty();
                    }
                    // The size is read once. Each item is still fetched through getItem, and null
                    // items are skipped.
                    final int playlistLength = activity.playlist.size();
                    // Cancellation is checked between items, so onStop's cancel(true) ends the
                    // pass at the next item.
                    for (int i = 0; i < playlistLength && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            // isCurrentItem is only acted on together with
                            // playingMatchingPlaylist, so matching against AudioItem.empty() for a
                            // foreign playlist never marks a row as current.
                            final boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.isDownloaded(itemUri)) {
                                // isDownloaded and getItem must agree here, because every URI
                                // reported as downloaded is expected to have an entry.
                                final CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // A kept entry loses its keep flag when caching is off or its file
                                // is gone.
                                if (cacheItem.keep) {
                                    final boolean shouldPurge =
                                            !(cachingEnabled && activity.isCachedFileAvailable(cacheItem.path));
                                    if (shouldPurge) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        needUpdate = true;
                                    }
                                }
                                else {
                                    // A downloaded entry that isn't kept is promoted to kept if
                                    // its file exists and caching is on. Otherwise it is reset to
                                    // NONE.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        final boolean fileAvailable =
                                                cachingEnabled && activity.isCachedFileAvailable(cacheItem.path);
                                        if (fileAvailable) {
                                            activity.cacheService.setItemFlag(itemUri, true);    // keep
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                                        }
                                        needUpdate = true;
                                    }
                                }
                                // status is read from the entry fetched above, after the keep and
                                // status calls. The branch below acts on whatever that object
                                // holds now.
                                final CacheItem.Status status = cacheItem.status;
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    // auto-download is on, start downloading
                                    if (item.isRemote() && !item.source.isStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } // auto-download enabled
                                else if (status == CacheItem.Status.PLAYING ||
                                           status == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark survives only on the service's
                                    // current item of this playlist.
                                    final boolean shouldStop = (!playingMatchingPlaylist ||
                                                                !isCurrentItem);
                                    if (shouldStop) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.Status.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            } // if in cache
                            // The current item's status comes from the live player state. This
                            // also applies to items not yet in the cache.
                            if (playingMatchingPlaylist && isCurrentItem) {
                                // This is current item
                                if (activity.playbackService.isPlaying()) {
                                    // Playing versus streaming is asked of the service on every
                                    // pass, so the mark follows the service when it switches mode
                                    // mid-track.
                                    if (activity.playbackService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.Status.PLAYING);
                                    }
                                    needUpdate = true;
                                } // if playing
                                else if (activity.playbackService.isPaused()) {
                                    // When the service neither plays nor pauses, this pass leaves
                                    // the current item's entry as it is.
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.Status.PAUSED);
                                    needUpdate = true;
                                } // if paused
                            } // if current item
                        }
                    } // for each item in playlist
                } // if playbackService non-null
                else {
                    // Without a playback service only the keep and download reconciliation runs.
                    // Play-state marks are left as they are.
                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.keep) {
                                    boolean shouldPurge =
                                            !(cachingEnabled && activity.isCachedFileAvailable(cacheItem.path));
                                    if (shouldPurge) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        needUpdate = true;
                                    }
                                }
                                else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileAvailable =
                                                cachingEnabled && activity.isCachedFileAvailable(cacheItem.path);
                                        if (fileAvailable) {
                                            activity.cacheService.setItemFlag(itemUri, true);    // keep
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                                        }
                                        needUpdate = true;
                                    }
                                }
                            } // if in cache
                        } // if item exists
                    } // for each item in playlist
                } // if no activity.playbackService
            } // if have activity.playlist and activity.cacheService
            else if (activity.playlist != null) {
            } // if activity.cacheService is null
            // Boxed for AsyncTask's Object result; onPostExecute unboxes it.
            return new Boolean(needUpdate);
        } // doInBackground()

        @Override
        protected final void onCancelled() {
        } // onCancelled()

        @Override
        protected final void onPostExecute(Object result) {
            // The cast and unboxing rely on doInBackground, which always returns a non-null
            // Boolean.
            Boolean needUpdate = (Boolean) result;
            // A cancelled task must not touch the list, because onStop may have run.
            if (!this.isCancelled()) {
                // The whole list is redrawn, because the pass reports only that something changed
                // and not which rows.
                if (needUpdate) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } // onPostExecute()

    } // class CacheSyncTask

    private static String getEventName() {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event";
    } // getEventName()

    private static boolean enabled = true;

    /**
     * Shared by every instance. isParentReachable asks it whether a style named material is
     * defined in this app.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate reads the resource id of the app label. The share fallbacks pass it to
     * AppResources.getAppName.
     */
    int defaultSourceId = -1;

    private int pendingPermissionType = -1;     // none pending
    /**
     * Both values are set together before a permission prompt and reset to -1 together once the
     * request is done, declined or cancelled. onActivityResult continues only when both differ
     * from -1. onRequestPermissionsResult uses the index as the track to set.
     */
    private int pendingPermissionIndex = -1;

    // builds the text shared for an item: title, details in parentheses, and its link
    private String getListeningToText(AudioItem item) {
        // desc stays empty unless a title or URI is found. Example: an item with no title and a
        // URI u gives just u, with no details and no second copy of the link, because details and
        // links are only added after a title.
        String desc = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                desc = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A,
                // 1999)". Album alone gives "Song (Album)".
                if (haveArtist || haveAlbum || haveYear) {
                    desc += " (";

                    if (haveArtist) {
                        desc += artist;

                        if (haveAlbum)
                            desc += ", " + album;

                        if (haveYear)
                            desc += ", " + year;
                    } // if artist exists
                    else {
                        if (haveAlbum) {
                            desc += album;

                            if (haveYear)
                                desc += ", " + year;
                        } // if album exists
                        else if (haveYear)
                            desc += year;
                    } // if artist does not exist

                    desc += ")";
                } // if have artist, album or year

                // A shareable URI is appended after a space, for example "Song (A) " followed by
                // the URI.
                if (item.hasShareableUri()) {
                    if (desc.length() > 0)
                        desc += " ";
                    desc += item.uri;
                } // if item has uri
            } // if item has title
            else if (item.uri != null && item.uri.length() > 0)
                desc = item.uri;
        } // if have item

        // When the item is null, or has neither title nor URI, an empty string is formatted into
        // listening_to.
        return getString(R.string.listening_to, desc);
    } // getListeningToText()

    /**
     * Records the sound type and track so a later permission result can finish the job. The
     * request code is the menu group id, which onRequestPermissionsResult switches on. When
     * storage permission is already granted, the sound is set at once and the pending values are
     * cleared.
     */
    private void startSetSoundWithPermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingPermissionIndex = trackIndex;
        // Every caller has already confirmed canWriteSettings(), so this is the second of the two
        // permission steps. The storage check here gates the actual sound change.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // On the rationale path the permission is requested only after the positive button.
            // Negative or cancel clears the pending values so no later result acts on a stale
            // track index.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      // pendingPermissionType still holds soundType at this point,
                                      // so the request code is the menu group id, the same code
                                      // the direct request below uses. onRequestPermissionsResult
                                      // switches on that code.
                                      case DialogInterface.BUTTON_POSITIVE: {
                                          // request a permission that is needed for this feature
                                          ActivityCompat.requestPermissions(Audio487211.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  pendingPermissionType);
                                          break;
                                      }
                                      case DialogInterface.BUTTON_NEGATIVE: {
                                          pendingPermissionType = pendingPermissionIndex = -1;
                                          break;
                                      }
                                      default: {  // assume cancel
                                          pendingPermissionType = pendingPermissionIndex = -1;
                                          break;
                                      }
                                  } // switch (which)
                              } // onClick()
                          }, new DialogInterface.OnCancelListener() {
                              @Override
                              public final void onCancel(DialogInterface dialog) {
                                  pendingPermissionType = pendingPermissionIndex = -1;
                              } // onCancel()
                          }
                );
            } // if should show permission rationale
            else {
                // request the permission
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  soundType);
            }
        } // if permission not already granted
        else {
            // soundType must be one of the three menu group ids; anything else does nothing but
            // still clears the pending values.
            switch (soundType) {
                case MENU_GROUP_RINGTONE: {
                    // Each group id becomes its RingtoneManager type. setAsSound then runs its own
                    // storage, playlist, index and stream checks.
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                } // if ringtone type
                case MENU_GROUP_NOTIFICATION: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                } // if notification type
                case MENU_GROUP_ALARM: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                } // if alarm type
                default:
                    break;
            } // switch (soundType)
            // Cleared because the request finished without a prompt, so no later permission result
            // acts on this track.
            pendingPermissionType = pendingPermissionIndex = -1;
        } // else permission has already been granted
    } // startSetSoundWithPermission()

    /**
     * True only when the service holds a playlist matching this screen's. Most controls act on the
     * service only in that case.
     */
    private boolean isPlayingPlaylist() {
        return (playbackService != null && playlist != null &&
                playlist.matches(playbackService.getPlaylist()));
    } // isPlayingPlaylist()

    /**
     * Before Android 6.0 the system-settings permission is granted at install, so no runtime check
     * is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } // if Android version enforces rules about writing system settings
        return true;
    } // canWriteSettings()

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no phone.
     * This decides whether ringtone options are offered.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } // hasPhone()

    /**
     * False for a null or empty path or an unbound cache service. The path is mapped through
     * getCachedFilePath before the existence check.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 &&
               new File(cacheService.getCachedFilePath(path)).exists();
    } // isCachedFileAvailable()

    /**
     * Read again from the player-mode preference on every onStart. It is STREAM until the first
     * start.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    @Override
    protected void setContentView() {
        // The base onCreate calls this before it looks for the toolbar, so audio_main must contain
        // R.id.toolbar for the action bar to be installed.
        setContentView(R.layout.audio_main);
    } // setContentView()

    /**
     * Created the first time showToast has a message, then reused for every message.
     */
    private Toast toast = null;

    /**
     * maxAge is in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. The file name must match the one used by save, expand and the download-now load
     * intent.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.evdenix.djlivemusik.Audio487211.PlaylistManager.action.LOAD",
                                           null, this, Audio487211_PlaylistManager.class);
        playlistIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILENAME", "Audio487211_playlist.json");
        playlistIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The request runs asynchronously. this.playlist stays as it is until
        // PlaylistManagerReceiver handles the outcome broadcast.
        startService(playlistIntent);
    } // loadPlaylist()

    /**
     * One click listener serves both buttons, so callers tell them apart by which: BUTTON_POSITIVE
     * or BUTTON_NEGATIVE. Back or a touch outside goes to cancelListener, so every caller resets
     * its pending state in both listeners.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    } // showConfirmDialog()

    /**
     * Hands the track to SetRingtoneService after these checks: external storage mounted, a
     * playlist, a valid index, and not a live stream. A ringtone additionally needs a phone, while
     * notification and alarm sounds do not. soundType must be a RingtoneManager type that
     * getSoundTypeName accepts.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        // Storage is checked first. With storage unmounted, even a missing playlist or a bad index
        // reports the storage message, which names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An index that fails isValidIndex leaves item null, which ends in the
                // could-not-get-item toast instead of a lookup.
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    // getSoundTypeName throws for any type other than alarm, notification or
                    // ringtone.
                    if (item.source.isStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                       Toast.LENGTH_LONG).show();
                    else if (hasPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // The outcome comes back as the RINGTONE_SET or ERROR broadcasts that
                        // SetRingtoneReceiver is registered for in onStart.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.evdenix.djlivemusik.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.evdenix.djlivemusik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.evdenix.djlivemusik.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                } // if item exists
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
    } // setAsSound()

    // current playlist
    private Playlist playlist;
    /**
     * Reassigned by every refreshPlaybackUi and cleared in onStop. A null value ends the progress
     * loop at its next tick.
     */
    private SeekBar seekBar;
    /**
     * -1 means no auto-play. Otherwise it holds the AutoPlayTrack index from the launching intent,
     * and it is used once.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Both colors start the same and are replaced by applyToolbarColors.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    /**
     * When set, the next refresh or service connection plays track 0 if the service is idle.
     */
    private boolean needPlaylistRefresh;
    /**
     * Looked up lazily by setCurrentTimeText. The blink timer toggles the visibility of this same
     * view and does nothing while it is unset.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * True when the track arrays need the manager to expand them. It decides loading in onCreate
     * and onRestart and saving in onStop, and the saved state keeps it across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Cached by setTrackTitleText. playTrackAt and onStop drop it so the next title looks the view
     * up again. refreshPlaybackUi treats a null value as a reason to take the service's title.
     */
    private TextView titleView;
    /**
     * Holds a spinner request made before the options menu existed. onCreateOptionsMenu acts on
     * it, and hideRefreshSpinner clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry. onCreate sets it true only when the
     * playlist is expandable, and the saved state carries it over.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible. Its OK and cancel handlers clear it, and
     * the saved state carries it across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private int toolbarColor;

    /**
     * Set by onServiceConnected, and cleared by onServiceDisconnected and by onStop after
     * unbinding.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, so a second bind is not issued while the connection is
     * pending. It is reset together with serviceBound in onStop.
     */
    private boolean bindRequested = false;

    /**
     * Each receiver is created and registered in onStart only when the field is null, and set back
     * to null in onStop after unregistering. That keeps registration to once per visible period.
     */
    private AudioServiceReceiver playbackReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Follows cacheConnection: true after connect, false after disconnect.
     */
    private boolean cacheBound;
    /**
     * Set by onCreateDialog each time the info dialog is built. onPrepareDialog fills its
     * children, and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * The item whose info lookup is requested or running. It is parcelled into the saved state,
     * read back in onCreate, and read again when the progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo or clearInfoTask set it back to null.
     */
    TrackInfoTask metadataTask;

    /**
     * These flags start true. They decide which context-menu entries onItemMenu adds and whether
     * onContextItemSelected acts on those entries. showShareMenu does the same for the toolbar
     * share entry.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;

    private AudioCacheControl cacheBinding;

    /**
     * Built during construction on the main thread, so runnables that task callbacks post here run
     * on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Whether the next blink tick shows the time view. Each tick applies the value and then flips
     * it.
     */
    private boolean blinkOn = false;

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    /**
     * Re-posts itself every 1000 ms while the service is playing. The loop stops once playback
     * stops or onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (playbackService != null) {
                if (seekBar != null) {
                    int progress = playbackService.getCurrentPosition();
                    // -1 means the position is unknown, and 0:00 is shown.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        // -1 is passed to setProgress as is. ProgressBar clamps out-of-range
                        // values into its range, so the bar shows its start.
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // The loop ends as soon as one tick finds the service not playing.
                    // refreshPlaybackUi starts a new loop on the next Playing state.
                    boolean mustCheckProgress = playbackService.isPlaying();
                    if (mustCheckProgress)
                        seekBar.postDelayed(progressRunnable, 1000);
                } // if seekBar exists
            } // if playbackService
        } // run()
    }; // progressRunnable

    /**
     * Each tick flips the current-time view between visible and invisible. stopBlinking() leaves
     * it visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // Ticks do nothing until setCurrentTimeText has cached the time view.
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                } // run()
            } // Runnable
    ); // BlinkTimer

    /**
     * Fetched in onCreate, before onStart registers the three receivers through it. They receive
     * only broadcasts sent through LocalBroadcastManager within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Both buttons are looked up lazily, and updatePlayPauseButtons keeps exactly one of them
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last title text shown, including the no-track placeholder. The stop and text-change
     * branches compare it with that placeholder, refreshPlaybackUi checks it before taking the
     * service's title, and it is saved with the instance state.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy.
     */
    private AudioService playbackService;
    /**
     * Found in onCreate. refreshPlaylistView attaches the adapter once a playlist exists.
     */
    protected RecyclerView playlistView;
    /**
     * Null until onCreateOptionsMenu finds the refresh entry, and set back to null when that entry
     * is removed. The spinner helpers check it before use.
     */
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;

    // track info fields
    String trackInfoTitle;
    /**
     * These strings feed onPrepareDialog, where an empty or null value hides that section's
     * heading, divider and text. showTrackInfo clears artist, album and year, and the saved state
     * restores all of them.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when the framework asks for a non-configuration instance, and reset in onPause.
     */
    private boolean retainedInstance;
    /**
     * Compared by isNewBadUrl and restored from the LastBad7Html key in onCreate.
     */
    volatile String lastBadUrl;

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws, and setAsSound
     * calls this without a guard, so its soundType must be one of the three types.
     */
    private String getSoundTypeName(int type) {
        int resourceID;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + type);
        } // switch (type)
        return getString(resourceID);
    } // getSoundTypeName()

    /**
     * Task callbacks may call this off the main thread, so the UI work is posted to the handler.
     * That handler was created with the activity. Clearing metadataTask first makes the progress
     * dialog's cancel listener treat the lookup as finished.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStats stats) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // removeDialog discards the managed progress dialog, so the next
                            // showDialog builds a fresh one with a fresh cancel listener.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String shoutcastText = "";
                            // Stats are compared by reference with StreamStats.empty(). Any other
                            // instance adds status, listener counts and bitrate, one per line.
                            if (stats != null && stats != StreamStats.empty()) {
                                String linefeed = System.getProperty("line.separator");
                                String title = stats.getTitle();
                                // Non-empty stream title example: item "Radio", stream title
                                // "Song" gives "Radio", a blank line, then "Song".
                                if (title.length() > 0) {
                                    trackInfoTitle = audioItem.title + linefeed + linefeed +
                                                     title;
                                }
                                else {
                                    trackInfoTitle = audioItem.title;
                                }
                                // online is read as a flag: any non-zero value shows the online
                                // text.
                                shoutcastText =
                                        ((stats.online != 0) ? getString(R.string.metadata_status_online)
                                                             : getString(R.string.metadata_status_offline)) +
                                                linefeed;
                                // The listener line takes two values: current listeners first,
                                // then unique listeners.
                                shoutcastText +=
                                        getString(R.string.metadata_current_listeners,
                                                stats.currentListeners,
                                                stats.uniqueListeners) +
                                                linefeed;
                                shoutcastText +=
                                        getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                                linefeed;
                                shoutcastText +=
                                        getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                                linefeed;
                                shoutcastText +=
                                        getString(R.string.metadata_bitrate, stats.bitrate);
                            } // if got stats
                            else
                                trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = shoutcastText;
                            // Artist, album and year are cleared so onPrepareDialog hides those
                            // sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            // The description always comes from the item, with or without stream
                            // stats.
                            trackInfoDescription = audioItem.description;
                            // A new dialog opens scrolled to the top. A restored one keeps the
                            // saved offset.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACKINFO);
                            isNewBadUrl(audioItem.uri);
                        } // run()
                    }
            ); // handler.post()
        }
    } // showTrackInfo()

    /**
     * Lets the track-info helpers (Audio487211TrackCallback) hand a lookup's result to
     * showTrackInfo.
     */
    static void showLookupResult(final Audio487211 owner, final AudioItem audioItem, final StreamStats stats) {
        // Runs on the caller's thread. showTrackInfo posts its own UI work to the main thread.
        owner.showTrackInfo(audioItem, stats);
    } // showLookupResult()

    /**
     * A newly shown track-info dialog opens scrolled to the top.
     */
    static void resetTrackInfoScroll(final Audio487211 owner) {
        owner.trackInfoScrollY = 0;
    } // resetTrackInfoScroll()

    /**
     * The lookup has ended, so no task is running any more.
     */
    static void clearInfoTask(final Audio487211 owner) {
        owner.metadataTask = null;
    } // clearInfoTask()

    /**
     * The item whose info was asked for is no longer pending.
     */
    static void clearPendingItem(final Audio487211 owner) {
        owner.pendingItem = null;
    } // clearPendingItem()

    /**
     * Looks the indicator up on every call. The receivers and onServiceConnected pass the saved
     * mode, and setShuffleMode passes the new mode.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps whatever drawable is present and only tints it active.
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            } // switch (mode)
        }
    } // updateShuffleIndicator()

    /**
     * The local playlist is reshuffled each time shuffle is chosen. The service's playlist is
     * reshuffled only when its order differs from the local one. The mode is committed to the
     * shared preferences that getSavedShuffleMode reads.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastText) {
        // The local list is shuffled first, so the hasSameOrder check below compares the service
        // list with the new local order.
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (playbackService != null) {
            servicePlaylist = playbackService.getPlaylist();
        }
        // When onServiceConnected has made both references the same object, the service list is
        // the one just shuffled.
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // A null local playlist also forces a service-side shuffle.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_PLAYLIST_MODE, mode.name());
                // commit() writes synchronously, so an immediate getSavedShuffleMode() already
                // sees the new mode.
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    } // setShuffleMode()

    /**
     * Keys in the file from getPrefs. The values are enum names, read back with valueOf.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Callers pass what they know about playback, and this method adds the playlist check itself.
     * Buttons not yet cached are looked up here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when this screen's playlist is the one playing. Exactly one
        // of the two buttons is visible.
        playing = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } // if playing
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons()

    /**
     * True for a non-null value that differs from lastBadUrl. Stream info is fetched only in that
     * case.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    } // isNewBadUrl()

    /**
     * Stores the pending sound request, then opens the system write-settings screen for this
     * package. The answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS, which then
     * continues with the storage-permission step.
     */
    private void startWriteSettingsPermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingPermissionIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE: {
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package URI opens the write-settings toggle for
                                          // this app only.
                                          intent.setData(Uri.parse("package:com.evdenix.djlivemusik"));
                                          // The result code is not examined. onActivityResult
                                          // checks canWriteSettings again to decide whether to
                                          // continue.
                                          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                          break;
                                      }
                                      case DialogInterface.BUTTON_NEGATIVE: {
                                          pendingPermissionType = pendingPermissionIndex = -1;
                                          break;
                                      }
                                      default: {  // assume cancel
                                          pendingPermissionType = pendingPermissionIndex = -1;
                                          break;
                                      }
                                  } // switch (which)
                              } // onClick()
                          }, new DialogInterface.OnCancelListener() {
                              @Override
                              public final void onCancel(DialogInterface dialog) {
                                  pendingPermissionType = pendingPermissionIndex = -1;
                              } // onCancel()
                          }
        );
    } // startWriteSettingsPermission()

    /**
     * Checked in onActivityResult; every other request code is left to the base class.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * One Toast is reused, so rapid taps replace its text rather than queue new toasts. Null or
     * empty messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    // Created with empty text and the short duration. setText then swaps in each
                    // message.
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                } // if toast exists
            } // if message is not empty
        } // if have message text
    } // showToast()

    /**
     * -1 means take the foreground color from the toolbar theme. If that theme is missing,
     * activeColor keeps its previous value. The inactive color is derived from the active one
     * through the same theme.
     */
    private void applyToolbarColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeID = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                foregroundColor = ThemeAttributes.getForegroundColor(ThemeAttributes.getThemedContext(this, themeID));
                activeColor = foregroundColor;
            }
        }
        else
            activeColor = foregroundColor;
        // Starts the inactive color at the active one, so without a toolbar theme both colors are
        // the same.
        inactiveColor = activeColor;

        int themeID = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
        if (themeID != 0)
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, themeID), activeColor);

        // Play, pause, prev, next, the title and both time texts take the active color. The
        // shuffle and repeat indicators start inactive until their update methods repaint them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        ImageView btnImageView = (ImageView) findViewById(R.id.prev);
        if (btnImageView != null)
            btnImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        btnImageView = (ImageView) findViewById(R.id.next);
        if (btnImageView != null)
            btnImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        btnImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btnImageView != null)
            btnImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        btnImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (btnImageView != null)
            btnImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    } // applyToolbarColors()

    /**
     * statusText follows the title even when the view is missing, because it is what
     * onSaveInstanceState keeps.
     */
    private void setTrackTitleText(final String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    } // setTrackTitleText()

    /**
     * Builds an empty playlist carrying the saved modes and stores it in the manager before
     * starting it. The manager fills it from the resource arrays, saves it, and broadcasts
     * PLAYLIST_EXPANDED. The spinner stays until that broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.evdenix.djlivemusik.Audio487211.PlaylistManager.action.EXPAND",
                                           null, getApplicationContext(), Audio487211_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio487211/playlist_919558_810505_487211";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.playlistMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        // The id is the activity's class name, the same id the static build in onCreate uses.
        builder.id = getClass().getName();
        // This must come before startService so the manager finds the playlist to fill.
        Audio487211_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487211_track_files);
        playlistIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487211_track_titles);
        playlistIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487211_track_descriptions);
        playlistIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487211_track_types);
        playlistIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILENAME", "Audio487211_playlist.json");
        playlistIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshSpinner();
    } // expandPlaylist()

    /**
     * The adapter is created once and then only given the new playlist. The list scroll position
     * saved by savePlaybackState is restored each time.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null) {
            // The adapter gets this activity as context and as both listeners, plus this screen's
            // row layout.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio487211));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the row saved by savePlaybackState, or 0 on a first run.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        } // if preferences exist
        if (playlist != null && playbackService != null) {
            // A pending auto-play runs only when the service is stopped, or paused on another
            // playlist. It is cleared either way, so it fires at most once.
            if (pendingAutoPlayTrack >= 0) {
                boolean isPlayingPlaylist =
                        playlist.matches(playbackService.getPlaylist());
                // Example: the service is paused on this same playlist, so isPlayingPlaylist is
                // true and nothing plays. The auto-play index is still dropped below, so it never
                // fires later.
                if (playbackService.isStopped() ||
                     (playbackService.isPaused() && !isPlayingPlaylist)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } // if supposed to auto-play
            else {
                // Without a pending refresh the method returns here. That also skips clearing
                // needPlaylistRefresh, which is already false in this case.
                if (!needPlaylistRefresh) {
                    return;
                }
                boolean isPlayingPlaylist =
                        playlist.matches(playbackService.getPlaylist());
                if (playbackService.isStopped() ||
                     (playbackService.isPaused() && !isPlayingPlaylist)) {
                    playTrackAt(0);
                }
            } // if not supposed to auto-play but refresh is pending
            needPlaylistRefresh = false;
        } // if have playlist and playbackService
    } // refreshPlaylistView()

    /**
     * Repeat and shuffle modes go to this named file. The list position and track go to
     * getPreferences(), which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evdenix.djlivemusik.AudioActivity",
                                    Context.MODE_PRIVATE);
    } // getPrefs()

    /**
     * Saves the first fully visible row and the playlist's state and current track for the next
     * launch.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION when no row is fully visible, so position 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", currentTrack);
                    } // if playlist exists
                    // commit() writes synchronously, so the row and track are stored by the time
                    // onPause returns.
                    prefsEditor.commit();
                } // if prefsEditor exists
            } // if preferences exist
        } // if layoutManager exists
    } // savePlaybackState()

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.evdenix.djlivemusik.Audio487211.PlaylistManager.action.SAVE",
                                           null, this, Audio487211_PlaylistManager.class);
        playlistIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILENAME", "Audio487211_playlist.json");
        // The manager saves whatever playlist is current, so it is set before the service starts.
        Audio487211_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    } // savePlaylist()

    private void stopBlinking() {
        if (blinkController != null) {
            // Without the time view the blink timer is left running.
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    } // stopBlinking()

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Stays null only when getPrefs returns null, because valueOf either returns a constant or
        // throws.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name. OFF is the default for a missing key.
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString(PREFS_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        } // if preferences exist
        // The playlist, then the service, then OFF are consulted only when the preferences are
        // unavailable.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (playbackService != null) {
                repeatMode = playbackService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        } // if no preferences
        return repeatMode;
    } // getSavedRepeatMode()

    private Playlist.PlaylistMode getSavedShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Same rule as the repeat mode, with SEQUENTIAL as the default.
            playlistMode =
                    Playlist.PlaylistMode.valueOf(preferences.getString(PREFS_PLAYLIST_MODE,
                            Playlist.PlaylistMode.SEQUENTIAL.name()));
        } // if preferences exist
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            }
            else if (playbackService != null) {
                playlistMode = playbackService.getPlaylistMode();
            }
            else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        } // if no preferences
        return playlistMode;
    } // getSavedShuffleMode()

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    } // getHandleCustomWindowColor()

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen names come from the resource array instead of the empty default.
        return getResources().getStringArray(R.array.activity_000_classes);
    } // getParentClassNamesArray()

    @Override
    protected boolean isDetailActivity() {
        return false;
    } // isDetailActivity()

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the fixed title resource, not the current window title that the base version reads.
        return getString(R.string.Audio487211_activity_title);
    } // getActivityTitleForAnalytics()

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    } // getActivityTypeForAnalytics()

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    } // isToolbarEnabled()

    @Override
    protected boolean isParentReachable() {
        // True when a style named material exists in this app's resources.
        return parentChecker.isReachable(this, "material");
    } // isParentReachable()

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen either continues the pending sound request or
        // drops it. Both pending values must be set to continue.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    startSetSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = pendingPermissionIndex = -1;
            }
        }

        // Every result, including REQUEST_WRITE_SETTINGS, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult()

    @Override
    public final void onItemClick(int listIndex) {
        // Negative indexes from the adapter are ignored.
        if (listIndex < 0) {
            return;
        }
        playTrackAt(listIndex);
        getEventName();
        getActivityTitleForAnalytics();
    } // onItemClick()

    @Override
    public final void onItemMenu(ContextMenu menu, int listIndex) {
        // Each menu item's id is the list index, and its group id selects the action.
        // onContextItemSelected reads both back.
        AudioItem item;
        // create context menu
        if (playlist == null || !playlist.isValidIndex(listIndex))
            return;
        item = playlist.getItem(listIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Info Menu
            menu.add(MENU_GROUP_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            // A null item still gets the sound and share entries, but no info entry.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices that report a phone.
        if (showRingtoneItem && hasPhone()) {
            menu.add(MENU_GROUP_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationItem) {
            menu.add(MENU_GROUP_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmItem) {
            menu.add(MENU_GROUP_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareItem) {
            menu.add(MENU_GROUP_SHARE, listIndex, 0, R.string.audio_context_menu_share);
        }
    } // onItemMenu()

    /**
     * The local playlist's current index changes even if nothing starts. Playback needs both an
     * adapter item and a connected service.
     */
    private void playTrackAt(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        // The index is resolved through the adapter, so nothing plays until refreshPlaylistView
        // has attached one.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(listIndex);
        }
        if (item != null) {
            if (playbackService != null) {
                // The service receives the whole local playlist before the play intent, whose
                // TRACK_INDEX picks the track within it. Every explicit play also clears
                // resumePosition and auto-resume.
                playbackService.setPlaylist(playlist);
                playbackService.resumePosition = 0;
                playbackService.setAutoResume(false);
                Intent serviceStartedIntent = new Intent(playbackService.getPlayAction(),
                        null, this, playbackService.getClass());
                serviceStartedIntent.putExtra("com.evdenix.djlivemusik.extra.TRACK_INDEX", listIndex);
                // this starts the service
                startService(serviceStartedIntent);
                // Dropped so the next setTrackTitleText looks the view up again.
                titleView = null;
                // A bind is also started here if none is in place, so the UI refreshes in
                // onServiceConnected.
                if (!serviceBound) {
                    // bindRequested is set before bindService, so onStart does not start a second
                    // bind while this one is pending.
                    bindRequested = true;
                    bindService(serviceStartedIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } // if not already bound
                else {
                    refreshPlaybackUi();
                }
            } // if service exists
        } // if item exists
    } // playTrackAt()

    @Override
    public void onClick(View view) {
        // Dispatches on the view id. onCreate registered this activity on play, pause, prev, next
        // and both indicators.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (playbackService != null) {
                    // Play always moves the service onto this screen's playlist, even when another
                    // screen's playlist was on it.
                    playbackService.setPlaylist(playlist);
                    playbackService.resumePosition = 0;
                    Intent serviceStartIntent =
                            new Intent(playbackService.getPlayAction(), null, this,
                                       playbackService.getClass());
                    // Track 0 is played when there is no local playlist.
                    int trackIndex = 0;
                    if (playlist != null) {
                        // Starts at the local current index. prev and next move that index while
                        // another playlist is playing.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceStartIntent.putExtra("com.evdenix.djlivemusik.extra.TRACK_INDEX", trackIndex);
                    serviceStartIntent.putExtra("com.evdenix.djlivemusik.extra.PLAYER_TYPE", 0);
                    // this starts the service
                    startService(serviceStartIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                } // if have playbackService
            }
            else if (id == R.id.pause) {
                // Pause and stop have no playlist check, so they act on whatever the service is
                // playing.
                if (playbackService != null) {
                    Intent serviceStartIntent =
                            new Intent(playbackService.getPauseAction(),
                                    null, this, playbackService.getClass());
                    startService(serviceStartIntent);   // start service and pause playing
                } // if have playbackService
            }
            else if (id == R.id.stop) {
                if (playbackService != null) {
                    Intent serviceStartIntent =
                            new Intent(playbackService.getStopAction(),
                                    null, this, playbackService.getClass());
                    startService(serviceStartIntent);   // start service and stop playing
                } // if have playbackService
            }
            else if (id == R.id.prev) {
                // When another playlist is playing, prev and next move only this list's selection
                // and play nothing.
                if (isPlayingPlaylist()) {
                    Intent serviceStartIntent =
                            new Intent(playbackService.getPrevAction(),
                                    null, this, playbackService.getClass());
                    startService(serviceStartIntent);   // start service and go to previous item
                } // if playing this playlist
                else if (playlist != null) {
                    // Only the local selection moves. The redraw shows the new current row.
                    playlist.previous();   // go to previous track in list
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // if no playlist
            } // if prev track
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceStartIntent = new Intent(playbackService.getNextAction(),
                                                           null, this, playbackService.getClass());
                    startService(serviceStartIntent);   // start service and go to next item
                } // if playing this playlist
                else if (playlist != null) {
                    playlist.advance(Playlist.TriggerType.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // if no playlist
            } // if next track
            else if (id == R.id.indicator_shuffle) {
                // The toggle starts from the saved mode, not the playlist's, so the preferences
                // decide the next mode. Example: saved SEQUENTIAL gives SHUFFLE with the
                // shuffle-on toast.
                Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } // if shuffle indicator tapped
            else if (id == R.id.indicator_repeat) {
                // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                } // switch (repeatMode)
            } // if repeat indicator tapped
        } // if have view object
    } // onClick()

    /**
     * Applies the mode to the service and the local playlist, and commits it to the shared
     * preferences that getSavedRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (playbackService != null) {
            // The service applies the mode itself. Unlike setShuffleMode, the service playlist is
            // not edited here.
            playbackService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    } // setRepeatMode()

    /**
     * ONE_TRACK gets the repeat-one drawable with the active tint. OFF uses the plain drawable
     * with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    //noinspection deprecation
                    indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            } // switch (repeatMode)
        }
    } // updateRepeatIndicator()

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 marks an entry that did not come from
        // onItemMenu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Cases that only break still reach the final return true, so the selection is consumed
        // even when nothing was done.
        boolean invalidateAdapter = false;
        switch (item.getGroupId()) {
            // Shows the progress dialog. onPrepareDialog then starts the lookup for pendingItem.
            case MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    } // if got item
                } // if have playlist
                break;
            case MENU_GROUP_PRE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Only remote, non-stream items can be cached. Without a bound cache
                        // service the request goes through an intent instead.
                        if (audioItem.isRemote() && !audioItem.source.isStream()) {
                            if (cacheService != null) {
                                // Queued without autoplay. The intent path likewise sends AUTOPLAY
                                // false.
                                cacheService.queueDownload(audioItem.uri);
                            } // if can get service
                            else {
                                Intent cacheIntent =
                                        new Intent("com.evdenix.djlivemusik.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evdenix.djlivemusik.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.evdenix.djlivemusik.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            // Returns only when a download was requested. A local or stream item
                            // falls through to the final return true.
                            return true;
                        } // if item can be cached
                    } // if item exists
                } // if playlist exists
                break;
            case MENU_GROUP_KEEP:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Marks the entry as kept. Without a bound cache service this group does
                        // nothing.
                        cacheService.setItemFlag(audioItem.uri, true);
                        return true;
                    } // if item exists
                } // if playlist exists
                break;
            case MENU_GROUP_DOWNLOAD_NOW:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.source.isStream()) {
                            // Each PendingIntent gets its own request code from NotificationIds,
                            // so a later download-now does not reuse an earlier one's intent.
                            int downloadNowRequestId = NotificationIds.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            // The play intent names AudioService and its PLAY action directly
                            // instead of asking playbackService, so it can be built whether or not
                            // the service is bound.
                            Intent playIntent =
                                    new Intent("com.evdenix.djlivemusik.audio.action.PLAY",
                                            null, this, AudioService.class);
                            playIntent.putExtra("com.evdenix.djlivemusik.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.evdenix.djlivemusik.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.evdenix.djlivemusik.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.evdenix.djlivemusik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio487211_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.evdenix.djlivemusik.extra.TITLE", itemTitle);
                            }
                            // A pending load intent for this screen's playlist file is handed
                            // along with the play intent.
                            Intent playlistLoadIntent =
                                    Audio487211_PlaylistManager.createLoadIntent(this,
                                            "Audio487211_playlist.json");
                            // The load intent gets its own request code from
                            // NotificationIds.next().
                            PendingIntent pendingPlaylistLoadIntent =
                                    PendingIntent.getService(this, NotificationIds.next(),
                                            playlistLoadIntent, 0);
                            playIntent.putExtra("com.evdenix.djlivemusik.extra.PLAYLIST_LOAD_INTENT",
                                    pendingPlaylistLoadIntent);
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, downloadNowRequestId,
                                            playIntent, 0);
                            // The cache service fires pendingIntent to start playback once the
                            // download is done. The intent path passes the same pending intent
                            // with AUTOPLAY true.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } // if have cache service binder
                                else {
                                    Intent cacheIntent =
                                            new Intent("com.evdenix.djlivemusik.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.evdenix.djlivemusik.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.evdenix.djlivemusik.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.evdenix.djlivemusik.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                } // else cache service not bound
                            } // if pending intent is non-null
                            else {
                                // Returns true so the failed selection is still consumed.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } // if item can be cached
                    } // if item exists
                } // if playlist exists
                break;
            case MENU_GROUP_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        } // if can get service
                        else {
                            Intent uncacheIntent = new Intent("com.evdenix.djlivemusik.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            uncacheIntent.putExtra("com.evdenix.djlivemusik.extra.FROM_URI", audioItem.uri);
                            startService(uncacheIntent);
                            return true;
                        }
                    } // if item exists
                } // if playlist exists
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_NOW: {
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            } // case MENU_GROUP_PLAY
            case MENU_GROUP_PAUSE:
                if (playbackService != null && playlist != null) {
                    // Pause and stop act only on the row that is this playlist's current track on
                    // the service. Other rows fall through, and the selection is consumed without
                    // any action.
                    boolean isNowPlaying =
                            (playlist.matches(playbackService.getPlaylist()) &&
                             playlist.isCurrent(trackIndex));
                    if (isNowPlaying) {
                        playbackService.resumePosition = 0;
                        playbackService.setAutoResume(false);
                        Intent serviceStartIntent =
                                new Intent(playbackService.getPauseAction(),
                                        null, this, playbackService.getClass());
                        startService(serviceStartIntent);   // start service and pause playing
                        return true;
                    }
                } // if have playbackService
                break;
            case MENU_GROUP_STOP:
                if (playbackService != null && playlist != null) {
                    boolean isNowPlaying =
                            (playlist.matches(playbackService.getPlaylist()) &&
                             playlist.isCurrent(trackIndex));
                    if (isNowPlaying) {
                        playbackService.resumePosition = 0;
                        playbackService.setAutoResume(false);
                        Intent serviceStartIntent =
                                new Intent(playbackService.getStopAction(),
                                        null, this, playbackService.getClass());
                        startService(serviceStartIntent);   // start service and stop playing
                        return true;
                    }
                } // if have playbackService
                break;
            case MENU_GROUP_RESTART:
                if (playbackService != null && playlist != null) {
                    boolean isNowPlaying =
                            (playlist.matches(playbackService.getPlaylist()) &&
                             playlist.isCurrent(trackIndex));
                    // Restarting the current track seeks to 0 and also zeroes its cached position.
                    // For any other track only the cached position is reset.
                    if (isNowPlaying) {
                        playbackService.resumePosition = 0;
                        playbackService.setAutoResume(false);
                        playbackService.seekTo(0);
                        if (cacheService != null) {
                            // Progress is keyed by getItemKey, unlike the URI-keyed cache calls
                            // elsewhere.
                            cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        } // if have cacheService
                        invalidateAdapter = true;
                    } // if is now playing
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        invalidateAdapter = true;
                    } // if have cacheService
                    if (invalidateAdapter) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        } // if adapter exists
                    } // if need to update adapter
                } // if have playbackService and playlist
                break;
            case MENU_GROUP_RINGTONE:
                if (showRingtoneItem) {
                    // Setting a sound needs the system-settings permission first, then storage
                    // permission.
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(MENU_GROUP_RINGTONE, trackIndex);
                    }
                    else {
                        startWriteSettingsPermission(MENU_GROUP_RINGTONE, trackIndex);
                    }
                    return true;
                } // if showRingtoneItem
                break;
            case MENU_GROUP_NOTIFICATION:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(MENU_GROUP_NOTIFICATION, trackIndex);
                    }
                    else {
                        startWriteSettingsPermission(MENU_GROUP_NOTIFICATION, trackIndex);
                    }
                    return true;
                } // if showNotificationItem
                break;
            case MENU_GROUP_ALARM:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(MENU_GROUP_ALARM, trackIndex);
                    }
                    else {
                        startWriteSettingsPermission(MENU_GROUP_ALARM, trackIndex);
                    }
                    return true;
                } // if showAlarmItem
                break;
            case MENU_GROUP_SHARE:
                if (showShareItem) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // getListeningToText always formats through listening_to, so this
                            // fallback applies only if that formatted text is empty.
                            String listeningToText = getListeningToText(audioItem);
                            // Fallback to the app name when no text was produced.
                            if (listeningToText.length() == 0) {
                                // fall back on app title
                                listeningToText =
                                        getString(R.string.listening_to,
                                                AppResources.getAppName(this, defaultSourceId));
                            } // if listeningToText was not created
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } // if get item
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } // if playlist non-null
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        // Sends a plain-text ACTION_SEND, and the system picks the receiving app.
                        startActivity(intent);
                        return true;
                    }
                } // if showShareItem
                break;
            default:
                // Unknown groups go to the base class. Known groups that did nothing still return
                // true below.
                return super.onContextItemSelected(item);
        } // switch (item.getGroupId())
        return true;
    } // onContextItemSelected()

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls, and restarts blinking if this
        // playlist is paused. It then reconciles the playlists and runs any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Every step below checks playbackService for null before using it.
            playbackService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // bindRequested stays true after connecting. onStop resets both flags together.
            serviceBound = true;
            refreshPlaybackUi();
            if (playbackService != null && isPlayingPlaylist()
                    && playbackService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            } // if in paused state
            if (playlist != null && playbackService != null) {
                Playlist servicePlaylist = playbackService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playbackService.setPlaylist(playlist);
                    playbackService.resumePosition = 0;
                    playbackService.setAutoResume(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // Taking over the service's object keeps one shared playlist, so index changes
                    // made by the service show up in this list.
                    playlist = servicePlaylist;
                    playbackService.resumePosition = 0;
                    playbackService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                } // if playlist matches but isn't same object
                // Auto-play wins over the refresh flag, and both are cleared after either runs.
                // Unlike refreshPlaylistView, this path plays without checking whether the service
                // is idle.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    needPlaylistRefresh = false;
                }
                else if (needPlaylistRefresh) {
                    playTrackAt(0);
                    needPlaylistRefresh = false;
                } // if supposed to auto-play first track
            } // if have playlist and playbackService
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        } // onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        } // onServiceDisconnected()

    }; // playbackConnection


    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Both cache files are set as soon as the service connects, before any cache call from
            // this screen.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.load("Audio487211_cache.dat");
        } // onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        } // onServiceDisconnected()

    }; // cacheConnection

    /**
     * Caches the view on first use. A layout without it makes the call do nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    } // setCurrentTimeText()

    /**
     * super.onCreate inflates the layout and may install the toolbar. This method then wires the
     * controls, restores saved state, chooses between loading, expanding and building the
     * playlist, and finally applies the toolbar colors again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set after super.onCreate, so an installed toolbar is the action bar that receives the
        // title.
        setToolbarTitle(R.string.Audio487211_activity_title);

        // True when the saved state shows track info or a pending lookup. It forces a load with
        // max age 0.
        boolean restoredTrackInfo = false;

        ViewStub musicControlsPlaceholder =
                (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsPlaceholder != null) {
            musicControlsPlaceholder.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps its own layout id, which onToolbarSwatchReady
            // looks up.
            musicControlsPlaceholder.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsPlaceholder.inflate();
            if (musicControlsView == null) {
                musicControlsPlaceholder.setVisibility(View.GONE);
            } // if layout didn't work on this device
        } // if have view stub

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultSourceId == -1)
            defaultSourceId = AppResources.getDefaultSourceId(this);

        // These keys must match the ones written in onSaveInstanceState. A pending track-info
        // lookup also counts as restored track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the key is absent, as when the dialog was not showing at save
            // time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title shows at once, and refreshPlaybackUi may replace it later.
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // if savedInstanceState non-null

        Intent intent = getIntent();
        // A recreated screen (a rotation) keeps the intent: its track was asked for already.
        if (intent != null && savedInstanceState == null) {
            // -1 means none. A non-negative index is played once a playlist and a connected
            // service both exist.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        } // if can get intent
        needPlaylistRefresh = false;
        // When the manager is already loading or expanding, no second request is sent. Its
        // broadcast delivers the playlist.
        if (!Audio487211_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio487211_track_types,
                    R.array.Audio487211_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. A max age of 0 is passed when track info is
                // showing or restored.
                long maxAge = 24 * 60 * 60 * 1000;  // one day
                if (showingTrackInfo || restoredTrackInfo) {
                    maxAge = 0;
                } // if showing track info
                loadPlaylist(maxAge);
            } // if expandable
            else {
                // Does not need expanding. Instead, load from static.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Audio487211/playlist_919558_810505_487211";
                builder.loadResources(this, R.array.Audio487211_track_files,
                        R.array.Audio487211_track_titles, R.array.Audio487211_track_descriptions,
                        R.array.Audio487211_track_types);
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.playlistMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.id = getClass().getName();
                // The static build gives a playlist at once, so the list shows without waiting for
                // a manager broadcast.
                playlist = builder.build();
                refreshPlaylistView();
            } // else does not need expanding
        } // if not already loading or expanding
        else {
            // On a recreated screen, playlistExpandable and needRefreshAction were already
            // restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio487211_track_types,
                        R.array.Audio487211_track_files);
                needRefreshAction = playlistExpandable;
            } // if first execution
            if (Audio487211_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            } // if expanding playlist
        } // else already loading or expanding

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // An ad load is requested here, and again from the posted onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // The base onCreate applied colors through onToolbarSwatchReady before the control stub
        // was inflated. This second pass reaches the inflated play, pause and indicator views.
        applyToolbarColors(-1);
    } // onCreate()

    /**
     * Enables and fills the controls only while this screen's playlist is on the service;
     * otherwise everything is reset to the no-track state. The progress loop is started when the
     * service is playing.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, which also restores the reference that onStop cleared.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playbackService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Without an active track the bar stays enabled at 0, and the title and times keep
                // their values.
                if (playbackService.hasActiveTrack()) {
                    // The bar's max is the service duration, so positions and seeks use the same
                    // unit.
                    seekBar.setMax(playbackService.getDuration());
                    // The service title replaces the label only when no view is cached, no title
                    // was ever set, or the placeholder is showing. An error or restored title
                    // otherwise stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(playbackService.getNowPlayingText());
                    }
                    int position = playbackService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } // if position is known
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = playbackService.getDuration();
                    // -1 means the duration is unknown and shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } // if duration is known
                    else {
                        setTotalTimeText("0:00");
                    }
                    boolean mustCheckPosition = playbackService.isPlaying();
                    // The first tick runs one second later, then posts itself again while playing.
                    if (mustCheckPosition)
                        seekBar.postDelayed(progressRunnable, 1000);
                } // if has active track
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every refresh.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                                // Only user drags seek, and only on this playlist. The time text
                                // follows the drag either way.
                                if (fromUser && playbackService != null) {
                                    if (isPlayingPlaylist())
                                        playbackService.seekTo(progressValue);
                                    setCurrentTimeText(TimeFormatter.format(progressValue));
                                }
                            } // onProgressChanged()

                            @Override
                            public final void onStartTrackingTouch(SeekBar bar) {
                            } // onStartTrackingTouch()

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar) {
                            } // onStopTrackingTouch()
                        }
                );
                // A paused track on this playlist shows the play button.
                updatePlayPauseButtons(playbackService.isPlaying());
            } // if playing this playlist
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // The placeholder set here is what the stop and text-change branches later
                // recognise.
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } // if not playing this playlist
        } // if have seekBar view
    } // refreshPlaybackUi()

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    } // setTotalTimeText()

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } // onDelayedAdLoad()

    @Override
    protected void onUserLeaveHint() {
    } // onUserLeaveHint()

    /**
     * -1 means no swatch color, and the control bar background is left as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int titleRGB) {
        if (swatchRGB != -1) {
            toolbarColor = swatchRGB;
            LinearLayout musicControlView =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlView != null) {
                musicControlView.setBackgroundColor(toolbarColor);
            }
        }
        // titleRGB goes to applyToolbarColors, where -1 again means the theme color.
        applyToolbarColors(titleRGB);
    } // onToolbarSwatchReady()

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded. The status persisted by the manager decides
        // between a fresh expand and a load with a one-day max age.
        if (playlistExpandable) {
            AdLoader.reset();
            // readStatus gives the manager's persisted status. Any status other than EXPANDED or
            // SAVED reloads nothing.
            PlaylistStatus status = Audio487211_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } // if expanded
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);  // max age: 1 day
            } // if it's been saved
        } // if playlist needs to be loaded
    } // onRestart()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState()

    @Override
    protected void onResume() {
        super.onResume();
    } // onResume()

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true until the next onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance()

    /**
     * Keys must match those read in onCreate. The dialog's scroll offset is captured only while it
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a waiting lookup is saved, so a missing key restores null.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // When the dialog is not showing, the key is left out and onCreate restores 0.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            } // if scroll view
        } // if track info should be showing
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    } // onSaveInstanceState()

    /**
     * Binds once, registers the three local receivers, and refreshes the controls. onStop undoes
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a changed preference applies on return to the screen.
        playerType = PodcastPreferences.getPlayerMode(this);
        // bindRequested prevents a second bind while a connection is already pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceStartIntent = new Intent("com.evdenix.djlivemusik.audio.action.START",
                    null, this, AudioService.class);
            serviceStartIntent.putExtra("com.evdenix.djlivemusik.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service when needed. The action and extra reach it only
            // through onBind, since binding does not call onStartCommand.
            bindService(serviceStartIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        } // if we're not already bound to service
        if (playbackReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evdenix.djlivemusik.broadcast.STATE_CHANGED");
            filter.addAction("com.evdenix.djlivemusik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evdenix.djlivemusik.broadcast.POSITION_CHANGED");
            filter.addAction("com.evdenix.djlivemusik.broadcast.TRACK_CHANGED");
            filter.addAction("com.evdenix.djlivemusik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playbackReceiver = new AudioServiceReceiver();
            if (playbackReceiver != null) {
                broadcastManager.registerReceiver(playbackReceiver, filter);
            } // if receiver is non-null
        } // if receiver not yet set
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evdenix.djlivemusik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evdenix.djlivemusik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            } // if receiver is non-null
        } // if receiver not yet set
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evdenix.djlivemusik.Audio487211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evdenix.djlivemusik.Audio487211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evdenix.djlivemusik.Audio487211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evdenix.djlivemusik.Audio487211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evdenix.djlivemusik.Audio487211.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            } // if receiver is non-null
        } // if receiver not yet set
        // Refreshes with whatever service is already held. A new connection refreshes again in
        // onServiceConnected.
        refreshPlaybackUi();
    } // onStart()

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, before onStop unbinds and drops the cached views.
        savePlaybackState();
        retainedInstance = false;
    } // onPause()

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Skips a second write while the manager is saving or expanding, since an expand from
            // expandPlaylist saves on its own.
            if (!Audio487211_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            } // if no current save or expand in progress
        } // if playlist can be expanded
        if (cacheTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no redraw
            // follows.
            cacheTask.cancel(true);
            cacheTask = null;
        } // if task is non-null
        // A bind still waiting for its connection is released too.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        } // if service is bound
        if (playbackReceiver != null) {
            broadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        } // if receiver is non-null
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        } // if receiver is non-null
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        } // if receiver is non-null
        titleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a spinner request does not carry into the next
        // start.
        hideRefreshSpinner();
    } // onStop()

    private void hideRefreshSpinner() {
        // Collapsing the refresh item's action view ends the spinner, and the item stays in the
        // menu.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        } // if refreshMenuItem is non-null
        startProgressWhenReady = false;
    } // hideRefreshSpinner()

    /**
     * Before the options menu exists, the request is remembered. onCreateOptionsMenu shows the
     * spinner once the item is found.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem == null) {
            startProgressWhenReady = true;
        }
        else {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    } // showRefreshSpinner()

    @Override
    protected void onDestroy() {
        // A running metadata lookup is cancelled so its callback does not reach a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Clearing the service reference makes the null checks in later callbacks skip the
        // service.
        pendingItem = null;
        playbackService = null;
        super.onDestroy();
    } // onDestroy()

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is built once here and refreshed in onPrepareDialog before
        // every showing, until removeDialog discards it.
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a lookup runs stops it and removes the dialog. After
                // showTrackInfo has cleared metadataTask this does nothing.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                } // if still active
                            } // onCancel()
                        }
                );
                return progressDialog;
            } // case creating track info dialog
            case DIALOG_TRACKINFO:
                // Kept in trackInfoView because onPrepareDialog fills it and onSaveInstanceState
                // reads its scroll offset.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later save does not bring the
                // dialog back.
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            } // onClick()
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            } // onCancel()
                        }
                ).create();
            default:
                break;
        } // switch (id)
        return super.onCreateDialog(id);
    } // onCreateDialog()

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACKINFO: {
                // All five sections follow one rule: a non-empty string shows the heading, divider
                // and text, and anything else hides all three. Only the description section
                // reapplies the scroll offset.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout, which is why it is
                            // posted.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                } // if showingTrackInfo and track info view is non-null
                break;
            } // case DIALOG_TRACKINFO
            // Starts a metadata lookup for pendingItem whose callbacks end in showTrackInfo.
            // Streams are re-fetched only when isNewBadUrl() is true for the URI. Asset files are
            // opened here, and any other item is fetched remotely.
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isStream()) {
                        if (isNewBadUrl(item.uri)) {
                            pendingItem = item;
                            Audio487211TrackCallback callback =
                                    new Audio487211TrackCallback(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);

                            // metadataTask is set before execute, so a cancel from the progress
                            // dialog can find it at once.
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        }
                        else {
                            // showTrackInfo compares stats with this same StreamStats.empty()
                            // reference, so no stream section is built.
                            showTrackInfo(item, StreamStats.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Audio487211InfoCallback callback = new Audio487211InfoCallback(this, item);
                        if (item.isAsset()) {
                            LocalFileInfoTask localFileInfoTask =
                                    new LocalFileInfoTask(callback);
                            metadataTask = localFileInfoTask;
                            try {
                                String filename = item.uri;
                                // A dialog restored before the playlist arrives has no folder.
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Asset path example: folder "music" and file "a.mp3" give
                                // "music/a.mp3". A null or empty folder uses the file name alone.
                                if (folder != null && !("".equals(folder))) {
                                    filename = folder + "/" + filename;
                                } // if folder is non-empty
                                // openFd throws IOException for a missing asset and for one stored
                                // compressed in the package. Both cases land in the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                localFileInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } // try
                            catch (IOException e) {
                                e.printStackTrace();
                                // The failure clears both fields so the dialog's cancel listener
                                // has nothing to cancel, then posts Audio487211ShowInfoTask for
                                // the item.
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio487211ShowInfoTask(this, item));
                                }
                            } // catch
                        } // if asset
                        else {
                            RemoteInfoTask httpFileInfoTask = new RemoteInfoTask(callback);
                            metadataTask = httpFileInfoTask;
                            httpFileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } // if have item
                else {
                    // Without a pending item an Audio487211InfoFailure is posted.
                    if (handler != null) {
                        handler.post(new Audio487211InfoFailure(this));
                    }
                } // else no item
                break;
            } // case DIALOG_GETTING_TRACK_INFO
            default:
                break;
        } // switch (id)
    } // onPrepareDialog()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first, so refreshPlaylistView restores it when
                // PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            } // case refresh
            case R.id.share:
                // The share text prefers the service's now-playing text plus a shareable URI.
                // Failing that it uses the local current item, and then the app name.
                String listeningToText = "";
                if (playbackService != null && playbackService.hasActiveTrack()) {
                    String title = playbackService.getNowPlayingText();
                    // The placeholder is not shared as if it were a track title.
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningToText =
                            getString(R.string.listening_to, title);
                    } // if title is non-null
                    AudioItem audioItem = playbackService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        } // if original listening-to text is non-empty
                        listeningToText += audioItem.uri;
                    } // if item has a shareable uri
                } // if service has a track
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active service track, the local current item is described with
                    // its title, details and link.
                    listeningToText = getListeningToText(playlist.getCurrentItem());
                }
                if (listeningToText.length() == 0) {    // not listening now
                    listeningToText = getString(R.string.listening_to,
                                                AppResources.getAppName(this, defaultSourceId));
                } // if listeningToText was not created from currently-playing info
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (playbackService != null) {
                    Intent serviceStartIntent =
                            new Intent(playbackService.getStopAction(),
                                    null, this, playbackService.getClass());
                    startService(serviceStartIntent);   // start service and stop playing
                } // if have playbackService
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                // Shuffle entries change the mode without a toast and leave handled false, so the
                // base class also sees the item.
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a local playlist. Without one they do nothing, and the base
                // class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        } // switch (item.getItemId())
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    } // onOptionsItemSelected()

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle and repeat submenus check the entries matching the saved modes.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem modeItem = shuffleSubMenu.findItem(
                        (getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                         R.id.shuffle_mode_off :
                         R.id.shuffle_mode_on)
                );
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            } // if have submenu
        } // if shuffle menu item exists
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF and any other mode check the off entry.
                int menuID = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                } // switch (repeatMode)
                MenuItem modeItem = repeatSubMenu.findItem(menuID);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            } // if have submenu
        } // if repeat menu item exists
        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is either pinned to the toolbar with its icon or removed.
        if (showShareMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            } // if can get menu item
        } // if show share menu
        else {
            menu.removeItem(R.id.share);
        } // if don't show share menu
        // The refresh entry exists only for expandable playlists. A spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } // if has refresh item
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } // else does not have refresh item
        // Hands the inflated menu to the base overload with searchable false. Its result decides
        // whether the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu()

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu group ids passed from startSetSoundWithPermission. Cancelled
        // requests return empty result arrays.
        switch (requestCode) {
            // The request code gives the sound type, and the index recorded before the prompt
            // picks the track.
            case MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            } // default
        } // switch (requestCode)
        // Pending values are cleared after every result, whether granted or not.
        pendingPermissionType = pendingPermissionIndex = -1;
    } // onRequestPermissionsResult()

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // onBackPressed()

    /**
     * Dialog ids for showDialog and removeDialog, matched in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    static final int DIALOG_TRACKINFO = 2;

    /**
     * Menu group ids 1 to 3 double as storage-permission request codes. Dialog ids are a separate
     * namespace, so DIALOG_TRACKINFO can share a value with a group.
     */
    private static final int MENU_GROUP_RINGTONE = 1;

    private static final int MENU_GROUP_NOTIFICATION = 2;

    private static final int MENU_GROUP_ALARM = 3;

    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_INFO = 6;

    private static final int MENU_GROUP_DOWNLOAD_NOW = 11;

    private static final int MENU_GROUP_PRE_CACHE = 12;

    private static final int MENU_GROUP_KEEP = 13;

    /**
     * PLAY and PLAY_NOW share one case in onContextItemSelected.
     */
    private static final int MENU_GROUP_PLAY = 14;

    private static final int MENU_GROUP_PLAY_NOW = 15;

    private static final int MENU_GROUP_PAUSE = 16;

    private static final int MENU_GROUP_STOP = 17;

    private static final int MENU_GROUP_RESTART = 18;

    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

}
