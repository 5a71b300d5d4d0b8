package com.evdenix.djlivemusik;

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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * item-menu listener, which is why refreshAdapter passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Audio495021 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemMenuListener {

    /**
     * Shared by every instance of this activity, as a static; it is used only by isParentReachable
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private static boolean allowRotation = true;

    /**
     * Ids for the platform's managed dialogs: showDialog(id) calls onCreateDialog once per id and
     * onPrepareDialog on every show, and removeDialog drops the instance so the next showDialog
     * builds it again.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0; both clear it
     * once they act on it, and onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh entry stays in the options menu; onCreateOptionsMenu removes it when
     * false. Set whenever the playlist is expandable and saved across recreation.
     */
    private boolean refreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * honours it and showRefreshProgress clears it once the menu item has been expanded.
     */
    private boolean progressWanted;
    /**
     * The trackInfo fields hold what the track-info dialog shows. They are filled by the lookup
     * callbacks or showTrackInfo, read in onPrepareDialog, and saved and restored across
     * recreation.
     */
    String trackInfoDescription;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * The running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it;
     * every callback path sets it back to null.
     */
    TrackInfoTask loadTask;
    /**
     * The track whose info is wanted. onContextItemSelected sets it just before showing the
     * progress dialog, and onPrepareDialog reads it to pick and start the lookup.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * URL of the last stream whose server gave empty stats, so it is not asked again. Declared
     * volatile, so a write from the lookup callback is seen by the UI thread reading it in
     * isNewBadUrl.
     */
    volatile String lastBadUrl;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index kept while a
     * permission prompt or the write-settings screen is open; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Only cancelled and cleared in onStop; PlaylistCacheTask checks isCancelled between items, so
     * cancelling stops it at the next track.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Set when a configuration-change retain is requested and cleared again in onPause.
     */
    private boolean retainingInstance;
    int defaultSourceId = -1;

    /**
     * Returns "audio_event": "Audio".toLowerCase() gives "audio" and the suffix is appended.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio495021_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Builds the share text for one track: the title, then album, artist and year in parentheses
     * when present, then the URI when the item reports it shareable, all wrapped by the
     * listening_to string. Example: title "Song", album "LP", no artist, year "1999" gives "Song
     * (LP, 1999)". A null item gives listening_to formatted with an empty string.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String trackInfo = "";
        if (audioItem != null)
        {
            String itemTitle = audioItem.title;
            if ((itemTitle != null) && (itemTitle.length() > 0))
            {
                String itemAlbum = audioItem.album;
                String itemArtist = audioItem.artist;
                String itemYear = audioItem.year;
                boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean hasYear = (itemYear != null) && (itemYear.length() > 0);
                // The bracket is opened on the same three-way test that closes it further down, so
                // parentheses are always balanced and never empty; an item with none of the three
                // gets no brackets at all.
                if (hasAlbum || hasArtist || hasYear)
                    itemTitle += " (";
                if (hasAlbum)
                {
                    itemTitle += itemAlbum;
                    if (hasArtist)
                        itemTitle += ", " + itemArtist;
                    if (hasYear)
                        itemTitle += ", " + itemYear;
                }
                else if (hasArtist)
                {
                    itemTitle += itemArtist;
                    if (hasYear)
                        itemTitle += ", " + itemYear;
                }
                else if (hasYear)
                    itemTitle += itemYear;
                if (hasAlbum || hasArtist || hasYear)
                    itemTitle += ")";
                // Shareable URIs follow the title after a single space, for example "Song (LP) "
                // followed by the URI.
                if (audioItem.hasShareableUri())
                {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";
                    itemTitle += audioItem.uri;
                }
                trackInfo = itemTitle;
            }
            else
            {
                // A track without a title is described by its URI alone; album, artist and year
                // are ignored in that case, and an empty URI leaves the text empty.
                String itemUrl = audioItem.uri;
                if ((itemUrl != null) && (itemUrl.length() > 0))
                    trackInfo = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * The bound playback service, taken from the binder in onServiceConnected and set to null only
     * in onDestroy; every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Runs when the playback service binding completes: it refreshes the controls, reconciles this
     * playlist with the one the service holds, and then plays any track requested by the launching
     * intent.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast assumes AudioService hands back a ServiceBinder; the service object comes
            // from its serviceRef, and may be null, which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the playlists are reconciled, so they reflect what the
            // service held at the moment of connection.
            updateFromService();
            // If the service is paused on this playlist, the time display starts blinking at once,
            // as the Paused broadcast would do.
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused)
                    if (blinkTimer != null)
                        blinkTimer.start();
            }

            // If we have a playlist, update it with info from the service's playlist
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: a service without tracks takes this playlist; a service holding a
                // matching list keeps its own object, which this activity and the adapter adopt so
                // both share its cached info; a service playing a different list is left alone.
                // resumePosition is zeroed and auto-resume turned off in the first two cases.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // The service does not have a playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // Same playlist, but might have different info (ex: cache info)
                    playlist = servicePlaylist;

                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter is pointed at the adopted object so the rows show the service
                    // list's state.
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A track requested through the launching intent's AutoPlayTrack extra wins over a
                // pending refresh; either request is consumed here so it cannot play again on a
                // later connection.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The icons are drawn from the saved preferences, not from the service, once the
            // reconciliation is done.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy,
            // so calls made after this use the old object.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioCacheControl cacheBinding;
    /**
     * On each connection the cache service is told to select the shared cache file and then load
     * this activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // cacheService is used without a null check, so this relies on the binder holding a
            // live service.
            cacheService.selectCache("audio_cache.dat");
            cacheService.load("Audio495021_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is younger than
     * maxAgeMillis; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the latter starts an expand.
     */
    private void loadPlaylistService(long maxAgeMillis)
    {
        Intent msgIntent = new Intent("com.evdenix.djlivemusik.Audio495021.PlaylistManager.action.LOAD", null,
                this, Audio495021_PlaylistManager.class);
        msgIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILENAME",
                "Audio495021_playlist.json");
        msgIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    // True if the cache service holds an existing file for the given cache entry
    private boolean isCachedFileAvailable(String fileName)
    {
        // The checks run in order and stop early, so a null or empty name returns false without
        // ever asking the cache service for a path; an unbound cache service also gives false.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Brings the cache service's records for each track in line with the caching preferences and
     * the current playback state, then redraws the list if any record changed. The activity field
     * must be set before execute, since doInBackground dereferences it without a check.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object>
    {
        Audio495021 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;

            // With no playlist or no cache service there is nothing to reconcile and the result is
            // false.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                boolean keepFile = CachePreferences.isEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // With a bound playback service the loop also updates the playing, streaming and
                // paused states; the branch below handles only the keep flag and the downloaded
                // status.
                if (activity.audioService != null) // Media service running
                {
                    boolean isCurrentPlaylist = activity.playlist
                            .matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (isCurrentPlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int ix = 0; ix < count; ix++)
                    {
                        // Checked once per item, so cancel(true) from onStop ends the loop before
                        // the next track rather than in the middle of one.
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(ix);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isSameTrack = audioItem.matches(currentTrack);
                            // Only tracks the cache service reports as downloaded have their keep
                            // flag and status checked; the playback status below is applied to the
                            // current track either way.
                            if (activity.cacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A kept file stays kept only while caching is enabled and the
                                // file still exists; otherwise its keep flag is cleared and the
                                // change counted.
                                if (cacheItem.keep)
                                {
                                    if (!(keepFile && activity.isCachedFileAvailable(cacheItem.path)))
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // A downloaded but unkept file becomes kept when caching is on
                                    // and the file exists; otherwise its status falls back to
                                    // NONE. Either way it counts as a change.
                                    if (keepFile && activity.isCachedFileAvailable(cacheItem.path))
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries are sent for download again only with
                                // auto-download on, and only for remote, non-stream tracks.
                                if (autoDownload && (status == CacheItem.Status.QUEUED))
                                {
                                    if (audioItem.isRemote() && !audioItem.source
                                            .isStream())
                                    {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING)
                                        || (status == CacheItem.Status.STREAMING))
                                {
                                    // A cached entry still marked playing or streaming that is not
                                    // the service's current track on this playlist is set to
                                    // STOPPED.
                                    if (!(isCurrentPlaylist && isSameTrack))
                                    {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, or PAUSED while paused; a stopped service leaves its status
                            // as it is.
                            if (isCurrentPlaylist && isSameTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else // no Media service
                {
                    // Without a playback service only the keep flag and the downloaded status are
                    // reconciled; no playback status is written.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int ix = 0; ix < count; ix++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(ix);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (activity.cacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // The continue statements skip the change count for entries that
                                // need nothing: a kept file that is still valid, or an unkept
                                // entry whose status is not DOWNLOADED.
                                if (cacheItem.keep)
                                {
                                    if (keepFile && activity.isCachedFileAvailable(cacheItem.path))
                                        continue;
                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    // Entries in any other status, such as QUEUED or PLAYING, are
                                    // left alone when no service is bound.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                        continue;
                                    if (keepFile && activity.isCachedFileAvailable(cacheItem.path))
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
            }

            // The flag is boxed to fit the AsyncTask result type and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only if the task was not cancelled and some record changed, and
            // only if the list view still exists.
            if (!isCancelled() && changed && (activity.playlistView != null))
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newList)
    {
        // Nothing happens without a bound service or a new list. When the service holds a list
        // other than this activity's current one, the new list is handed over only if it matches
        // the service's list, with the current index carried across.
        if ((audioService != null) && (newList != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // isSameAs compares the service's list with the current playlist field, which
                // callers have already replaced with newList; a different object means the
                // service's selection has to be carried over.
                if (!servicePlaylist.isSameAs(playlist))
                {
                    // A service playing a list that does not match the new one keeps it; the new
                    // list is not handed over.
                    if (!servicePlaylist.matches(newList))
                        return;
                    // The service list's own index is used when it still points at the service's
                    // current item; because the lists match, the same position is assumed in
                    // newList.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        // get index of the service's current item in the new playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // Otherwise the current item is searched for in newList, first as an
                            // item and then by URI alone; both failing leave -1.
                            index = newList.indexOf(serviceItem);
                            if (index == -1)
                                index = newList.indexOfUri(serviceItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or any index outside newList, leaves newList's own selection
                    // unchanged.
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // The new list takes the service's playback state, so the rows show the right
                // state at once.
                newList.playbackState = audioService.getState();
            }
            // When the service had no playlist at all, newList is handed over as is, without any
            // index adjustment.
            audioService.setPlaylist(newList);
            // resumePosition is reset each time the service is handed a playlist, as at every other
            // setPlaylist call here.
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * current one, keeps the saved shuffle and repeat modes, is synchronised with the service and
     * redrawn; failure to load starts an expand; errors while expanding end the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evdenix.djlivemusik.Audio495021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced below, so it asks whether the
                // service had no list or one matching the old playlist; only then is the new list
                // handed over a second time.
                boolean updateService = (audioService == null) ? false :
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // The saved modes are read before the swap and written onto the new list, so a
                // loaded file cannot change the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist newList = Audio495021_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // syncServicePlaylist runs with the playlist field already set to the new
                    // list, so its identity test compares the service's list against the new
                    // object.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is written back to its file at once; the expanded case
                    // below does not save here, since its expand request asked the manager to save
                    // after expanding.
                    savePlaylist();
                    // Example: with the service holding the old matching list, updateService is
                    // true and the new list replaces it; with the service playing another
                    // activity's list, it stays false.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateFromService();
                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused)
                            if (blinkTimer != null)
                                blinkTimer.start();
                    }
                }
            }
            else if ("com.evdenix.djlivemusik.Audio495021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action))
            {
                // No saved playlist could be used, so the list is rebuilt by expanding from
                // resources, which also shows the refresh progress.
                expandPlaylist();
            }
            else if ("com.evdenix.djlivemusik.Audio495021.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same swap as for a loaded playlist, but without saving and with the refresh
                // progress ended at the end whether or not a list arrived.
                boolean updateService = (audioService == null) ? false :
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist newList = Audio495021_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when getCurrentPlaylist returns null, so the progress display always
                // ends after an expand broadcast.
                hideRefreshProgress();
            }
            else if ("com.evdenix.djlivemusik.Audio495021.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // Nothing to do
            }
            else if ("com.evdenix.djlivemusik.Audio495021.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra(
                        "com.evdenix.djlivemusik.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a string that names no
                    // PlaylistStatus constant, so the manager must send one of the enum's names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expand failure needs action here: it ends the progress display
                        // started by expandPlaylist.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.evdenix.djlivemusik.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.evdenix.djlivemusik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playback broadcasts from the service to the controls and list: state changes,
     * position ticks, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored while the service holds a list that does not match this one,
            // so another screen's playback does not change these controls.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.evdenix.djlivemusik.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra(
                        "com.evdenix.djlivemusik.extra.STATE");
                intent.getIntExtra("com.evdenix.djlivemusik.extra.PLAYER_TYPE", 0);
                // The state extra must be present and name a PlaybackState constant; a null string
                // makes valueOf throw NullPointerException and an unknown name
                // IllegalArgumentException.
                AudioService.PlaybackState toState = AudioService.PlaybackState.valueOf(stateString);
                switch (toState)
                {
                    // Preparing shows the pause button and resets the position display to zero
                    // before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateFromService();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the time display blinking; the
                    // Preparing, Playing and Stopped states stop it again.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // The seek bar is looked up again here because onStop clears the cached
                    // reference.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        stopBlinking();
                        // The title is cleared only when it holds some text other than no_track; a
                        // null title or no_track is left as it is.
                        if (!((statusText == null) ||
                                statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so each row's playing or paused mark
                // follows the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evdenix.djlivemusik.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The broadcast position is in the same units as the seek bar's maximum, set
                    // from getDuration in updateFromService.
                    int seekPosition = intent.getIntExtra(
                            "com.evdenix.djlivemusik.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.evdenix.djlivemusik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.evdenix.djlivemusik.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title holds something other than no_track, so a stopped player
                // does not bring back the old title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.evdenix.djlivemusik.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evdenix.djlivemusik.broadcast.ERROR".equals(action))
            {
                // The error message takes the title line's place; it stays until another state or
                // text broadcast replaces it.
                String error = intent.getStringExtra(
                        "com.evdenix.djlivemusik.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent activity classes come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The broadcast manager is fetched first because onStart, which registers the receivers
        // through it, runs after onCreate.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio495021_activity_title);

        // The controls layout is inflated into its stub; NO_ID lets the inflated root keep the id
        // from its own layout, which onToolbarSwatchReady looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached for setPlayPauseVisibility; prev, next, shuffle
        // and repeat are only wired to onClick and looked up again when tinted.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(
                R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);
        // The RecyclerView is used here without a null check, so the layout must contain it;
        // setHasFixedSize(true) tells it adapter changes do not change its own size.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 marks the default source id as not yet resolved.
        if (defaultSourceId == -1)
            defaultSourceId = AppResources.getDefaultSourceId(this);
        // The local also counts a lookup in progress (a restored pendingItem) as showing
        // track info. The field keeps only the saved dialog flag.
        boolean showingTrackInfo = false;
        // These keys match those written in onSaveInstanceState; a first launch skips the block
        // and keeps every field at its default.
        if (savedInstanceState != null)
        {
            // The field keeps only the saved dialog flag, while the local also covers a restored
            // lookup in progress.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A lookup in progress at recreation is restored here; if the progress dialog is shown
            // again, onPrepareDialog starts the lookup again for it.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = (showingTrackInfo || (pendingItem != null));
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is applied at once, and setTrackTitle also writes it back to
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // The refresh state is restored so onCreateOptionsMenu can keep the refresh entry and
            // show progress if it was wanted before recreation.
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested; otherwise onServiceConnected or refreshAdapter
            // plays this index once the service and playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // If the manager is already expanding, no new load is started; the running one will
        // broadcast its result to the receiver registered in onStart.
        if (Audio495021_PlaylistManager.isExpanding(this))
        {
            // Only a fresh creation needs the flags computed here; after recreation they came from
            // the saved state.
            if (savedInstanceState == null)
                refreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio495021_track_types,
                        R.array.Audio495021_track_files);
            // Progress is shown only while the manager reports loading or expanding; if the menu
            // does not exist yet, showRefreshProgress defers it.
            if (Audio495021_PlaylistManager.isLoadingOrExpanding(this))
                showRefreshProgress();
        }
        else
        {
            // An expandable playlist is loaded through the manager service, while a fixed one is
            // built at once from the resource arrays on this thread.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio495021_track_types, R.array.Audio495021_track_files);
            if (playlistExpandable)
            {
                refreshAction = true;
                // The age limit is 0 while a track-info dialog or lookup is being restored, and
                // otherwise 86,400,000 ms (24 × 60 × 60 × 1000, one day).
                loadPlaylistService((this.showingTrackInfo || showingTrackInfo) ? 0 : (24 * 60 * 60 * 1000));
            }
            else
            {
                // The directly built list uses the saved shuffle and repeat modes, so it starts in
                // the user's last choice.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder
                        (this);
                builder.assetPath = "Audio495021/playlist_919558_810505_495021";
                builder = builder.loadResources(this,
                        R.array.Audio495021_track_files,
                        R.array.Audio495021_track_titles,
                        R.array.Audio495021_track_descriptions,
                        R.array.Audio495021_track_types);

                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                // The class name is the playlist id, set the same way in expandPlaylist, so lists
                // built either way carry the same id.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        // Volume keys then adjust the music stream while this activity is in front, even when
        // nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // The display's rotation at creation is kept in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 asks applyThemeColors to take the control colour from the toolbar theme;
        // onToolbarSwatchReady repeats this later with the actual swatch colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: the track-info view and an indeterminate progress dialog
     * whose cancel stops the lookup; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);

                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // brought back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // The dialog is removed only when a lookup is running; cancelling clears
                        // the task and item so a late callback finds nothing to show.
                        if (loadTask != null)
                        {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            // Removing the dialog drops it so the next request builds a fresh one
                            // and onPrepareDialog runs again.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            // Each section is filled from its trackInfo field; a null or empty value hides the
            // section's heading, divider line and text together.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A missing title falls back to the track_has_no_title string instead of hiding
                // the title row.
                if (titleTextView != null)
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same show or hide pattern repeats below for album, year, trackInfoShoutcast
                // and description.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted rather than done at once so it runs after the
                            // dialog lays out its text; trackInfoScrollY comes from the saved
                            // state or is 0 for a new lookup.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Preparing this dialog is what starts the lookup. A dialog restored after recreation
            // therefore starts it again for the restored pendingItem.
            final AudioItem audioItem = pendingItem;
            // Streams get server stats unless their URL is the last one that gave none; bundled
            // assets are read locally; any other track is examined remotely.
            if (audioItem != null)
            {
                if (audioItem.source.isStream())
                {
                    // A stream whose URL equals lastBadUrl is not asked again; it is shown at once
                    // with empty stats.
                    if (isNewBadUrl(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        // For streams all three outcomes end through showTrackInfo or posted
                        // cleanup, and each clears loadTask and pendingItem.
                        StreamInfoCallback infoCallback = new StreamInfoCallback()
                        {
                            @Override
                            public void onInfoReady(AudioItem item, StreamStats info)
                            {
                                // A server that answered without usable stats is not asked again.
                                if (info == StreamStats.empty())
                                    lastBadUrl = item.uri;
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onGetInfoError(AudioItem item, Exception error)
                            {
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            pendingItem = null;
                                            loadTask = null;
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onGetInfoCancelled(AudioItem item)
                            {
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            pendingItem = null;
                                            loadTask = null;
                                        }
                                    });
                                }
                            }
                        };

                        // Get metadata from shoutcast stream
                        StreamInfoTask streamInfoTask = new StreamInfoTask
                                (infoCallback, audioItem);
                        loadTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Reached only for the known bad URL, so the dialog shows just the item's own
                    // title and description.
                    showTrackInfo(audioItem, StreamStats.empty());
                    return;
                }

                pendingItem = audioItem;
                // Shared by the asset and remote lookups; the result sets the trackInfo fields and
                // swaps the progress dialog for the info dialog on the UI thread.
                TrackInfoCallback infoCallback = new TrackInfoCallback()
                {
                    @Override
                    public void onInfoReady(final AudioItem item, final String description,
                                            final String title, final String artist, final String album,
                                            final String year)
                    {
                        // pendingItem and loadTask are cleared in the callback itself; the
                        // field updates and the dialog switch are posted.
                        pendingItem = null;
                        // Clearing these before the post means a cancel from the progress dialog
                        // after the result arrives finds no task and does nothing.
                        loadTask = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    trackInfoTitle = (title != null) ? title : "";
                                    trackInfoArtist = (artist != null) ? artist : "";
                                    trackInfoAlbum = (album != null) ? album : "";
                                    trackInfoYear = (year != null) ? year : "";
                                    trackInfoShoutcast = null;
                                    // A lookup that found no description falls back to the item's
                                    // own description, or to "" when no item came back.
                                    trackInfoDescription = (description != null) && (description.length() > 0) ?
                                            description : ((item != null) ? item.description : "");
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                    }

                    @Override
                    public void onGetInfoError(AudioItem item, Exception error)
                    {
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    pendingItem = null;
                                    loadTask = null;
                                }
                            });
                        }
                    }

                    @Override
                    public void onGetInfoCancelled(AudioItem item)
                    {
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    pendingItem = null;
                                    loadTask = null;
                                }
                            });
                        }
                    }
                };

                // Bundled tracks are read from the app's assets through a file descriptor.
                if (audioItem.isAsset())
                {
                    // Read metadata of the bundled file
                    LocalFileInfoTask localFileInfoTask = new LocalFileInfoTask
                            (infoCallback, audioItem);
                    loadTask = localFileInfoTask;
                    try
                    {
                        String url = audioItem.uri;
                        // A dialog restored before the playlist arrives has no folder.
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or
                        // empty folder uses "a.mp3" alone.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException when the path is missing, or when an asset is
                        // stored compressed and cannot be opened as a descriptor.
                        localFileInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // A failed open still shows the dialog, posted, with only the item's own
                        // title and description and no stats.
                        e.printStackTrace();
                        loadTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(audioItem, StreamStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Examine the remote file
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask
                        (infoCallback, audioItem);
                // Remote tracks are read from their URI; the result comes back through the shared
                // callback.
                loadTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the dialog is removed in a post
            // rather than while it is being prepared.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    // Views within trackInfoView can be accessed if DIALOG_SHOW_TRACK_INFO has been
    // called, and have not been explicitly removed
    private View trackInfoView;

    /**
     * Fills the info fields for a stream or fallback result and switches from the progress dialog
     * to the info dialog, all in a post so it runs on the UI thread whatever thread called this.
     */
    void showTrackInfo(final AudioItem item, final StreamStats info)
    {
        // Task state is cleared at once, before the post, so a cancel arriving in between does
        // nothing.
        loadTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio495021.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo;
                    // The empty sentinel is compared by reference, so only the shared
                    // StreamStats.empty() object counts as no stats.
                    if ((info != null) && (info != StreamStats.empty()))
                    {
                        String eol = System.getProperty("line.separator");
                        // Example: item title "Radio" and stream title "Song" give "Radio", two
                        // line separators, then "Song"; an empty stream title leaves just "Radio".
                        if (info.getTitle().length() > 0)
                            trackInfoTitle = item.title + eol + eol + info.getTitle();
                        else
                            trackInfoTitle = item.title;
                        // Any non-zero online value counts as online; the status, the listener
                        // counts and the bitrate each go on their own line.
                        String status = (info.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                info.bitrate);
                        shoutcastInfo = status + eol +
                                currentListeners + eol +
                                peakListeners + eol +
                                maxListeners + eol + bitrate;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Audio495021.this.showDialog(DIALOG_SHOW_TRACK_INFO);

                    Audio495021.this.isNewBadUrl(item.uri);
                }
            });
    }

    /**
     * Lets the track-info helpers (Audio495021TrackCallback) hand a lookup's result to
     * showTrackInfo.
     */
    static void showLookupResult(final Audio495021 owner, final AudioItem item, final StreamStats info)
    {
        owner.showTrackInfo(item, info);
    }

    /**
     * A newly shown track-info dialog opens scrolled to the top.
     */
    static void resetTrackInfoScroll(final Audio495021 owner)
    {
        owner.trackInfoScrollY = 0;
    }

    /**
     * The lookup has ended, so no task is running any more.
     */
    static void clearInfoTask(final Audio495021 owner)
    {
        owner.loadTask = null;
    }

    /**
     * The item whose info was asked for is no longer pending.
     */
    static void clearPendingItem(final Audio495021 owner)
    {
        owner.pendingItem = null;
    }

    /**
     * True only for a non-null URL different from the recorded bad one; with no bad URL recorded,
     * every non-null URL is new.
     */
    private boolean isNewBadUrl(String url)
    {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Attaches the current playlist to the list, restores the saved scroll position, and then
     * plays a track requested by the intent or by a refresh, if the service is ready.
     */
    private void refreshAdapter()
    {
        if (playlistView == null)
            return;

        // The adapter is created once and afterwards only has its playlist swapped, so the list
        // keeps its view holders and the listeners passed here.
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio495021));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position comes from the activity's private preferences, written by
        // savePlaybackState; 0, the default, is the top row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // check if track selected from another activity
        if ((playlist != null) && (audioService != null))
        {
            // A requested track plays here only if the service is stopped or preparing,
            // or paused on another playlist. The request is consumed either way.
            if (autoPlayTrack >= 0)
            {
                // Example: the service paused on another list with autoPlayTrack 4 plays track 4
                // here; the service playing this same list does not, yet autoPlayTrack is still
                // reset to -1.
                boolean playingMatchingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStoppedOrPreparing() ||
                        (audioService.isPaused() &&
                                !playingMatchingPlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                boolean playingMatchingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStoppedOrPreparing() ||
                        (audioService.isPaused() &&
                                !playingMatchingPlaylist))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // Without a request there is nothing to consume, so refreshPending is not touched.
                return;
            }
            // Reached after either request branch, so a refresh request is consumed even when
            // playback was not started.
            refreshPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the
     * activity-private one used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.evdenix.djlivemusik.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, falling back to the playlist, then the service, then OFF when
     * no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (sharedPrefs != null)
        {
            // Get last saved state
            String modeString = sharedPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if a stored value names no RepeatMode
            // constant; with nothing stored the default "OFF" gives OFF.
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        // Reached only without preferences, since valueOf never returns null; so with preferences
        // present the playlist's own mode is never consulted.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and the last fallback.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.PlaylistMode mode = null;
        if (sharedPrefs != null)
        {
            // Get last saved state
            String modeString = sharedPrefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeString);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION (no fully visible row, for example in an empty list) is stored as 0.
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Stored together with the player state, so the list reopens at the same row via
            // refreshAdapter.
            if (firstItemIndex == RecyclerView.NO_POSITION)
                firstItemIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstItemIndex);
                    if (playlist != null)
                    {
                        // The state is stored by enum name and the current track as its index, -1
                        // when none is selected.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list matching this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist
                .matches(audioService.getPlaylist());
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with no_track to decide whether the title may be replaced.
     */
    private String statusText;

    /**
     * -1 means no track requested; set from the launching intent in onCreate.
     */
    private int autoPlayTrack = -1;

    /**
     * Created with the activity on the main thread, so every runnable posted to it runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * The time view is looked up once and reused; onStop does not clear it, unlike the title view
     * and seek bar.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is updated before the view lookup, so the text survives recreation even if the
     * view is not found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The running lookup is cancelled and the service reference dropped so no late callback or
     * call reaches this activity after it is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding, which would write the file itself.
        if (playlistExpandable)
        {
            if (!Audio495021_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        // The cache task is cancelled so it stops touching the playlist and cache service after
        // the activity leaves the screen.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is cleared with the binding so onStart can bind again; a bind still
        // waiting for its connection is released too.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The three receivers are unregistered and nulled so onStart registers fresh ones; no
        // broadcast reaches the stopped activity.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are looked up again after restart; updateFromService and the
        // Stopped broadcast do this.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressWanted, so a refresh in progress at stop is not shown again on its
        // own after restart.
        hideRefreshProgress();
    }

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing blinks until the time view has been looked up by setCurrentTime.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Example: blinkVisible starts false, so the first tick hides the time and the
                // second shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Does nothing when the time view has not been looked up yet; otherwise stops the timer and
     * leaves the time visible.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            if (currentTimeView != null)
            {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Alternates on every tick; see the blink runnable above.
     */
    private boolean blinkVisible = false;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only during a lookup; onCreate reads a missing key as null.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        // Saved even when null; onCreate reads a missing or null string as null.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog only while it is showing; otherwise the
        // last stored value is saved, if any.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // already restored in onCreate
    }

    /**
     * The radio items are checked again each time the menu opens, so they follow mode changes made
     * with the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.PlaylistMode mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int id = (mode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem radio = subMenu.findItem(id);
                if (radio != null)
                    radio.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem radio = subMenu.findItem(id);
                if (radio != null)
                    radio.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's list, updates the icon, saves
     * the choice and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = playlistMode;
            // Switching to SEQUENTIAL only changes the mode; it does not restore the earlier order
            // here.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
            {
                // The service's list is shuffled only when hasSameOrder reports its order differs
                // from this playlist's, so a list shared with the activity is not shuffled twice.
                // Without an own playlist it is always shuffled.
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playlistMode);
        // The choice is saved to the preferences that getPlaylistMode reads, so it survives
        // restarts.
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Applies a repeat mode through the service's setter and to this playlist, updates the icon,
     * saves it and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.refresh:
                {
                    // The list position is saved before expanding so the reloaded list reopens at
                    // the same row.
                    savePlaybackState();
                    expandPlaylist();

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                }
            break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            // The three repeat entries change nothing without a playlist and leave result false,
            // so the base class gets the selection.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.share:
                {
                    String shareText = "";
                    // With an active track the service's now-playing text is used; the shareable
                    // URI is appended after a space, or alone if there is no text.
                    if ((audioService != null) && audioService.hasActiveTrack())
                    {
                        String trackInfo = audioService.getNowPlayingText();
                        if ((trackInfo != null) && (trackInfo.length() > 0) &&
                                !trackInfo.equals(getString(R.string.no_track)))
                            shareText = getString(R.string.listening_to, trackInfo);
                        AudioItem audioItem = audioService.getCurrentItem();
                        if ((audioItem != null) && audioItem.hasShareableUri())
                        {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += audioItem.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        // Without an active track the selected track of this playlist is described
                        // instead.
                        shareText = buildListeningText(playlist.getCurrentItem());
                    }

                    // If nothing produced text, the app's name is shared in the listening_to
                    // string.
                    if (shareText.length() == 0)
                        shareText = getString(R.string.listening_to,
                                AppResources.getAppName(this, defaultSourceId));

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(share);
                }
                result = true;
                break;

            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            default:
                break;
        }
        // Unhandled or declined items go to the base class.
        if (!result)
            return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Handles the return from the write-settings screen: if the permission is now granted, the
     * pending sound request continues; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both pending values must be set; a request cleared meanwhile is not resumed.
                if ((pendingRequestCode != -1) && (pendingPermissionIndex != -1))
                    saveToSystemSound(pendingRequestCode, pendingPermissionIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Codes 1, 2 and 3 are the ringtone, notification and alarm codes that
            // saveToSystemSound passes to requestPermissions.
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any permission result, granted or not, including
        // codes handled by the base class.
        pendingRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        // Cleared on every pause; only onRetainCustomNonConfigurationInstance sets it.
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart; a fixed list built in onCreate stays
        // as it is.
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Audio495021_PlaylistManager.getStatus(this);
            // After an expand the list is expanded again; after a save the saved file is loaded
            // again if younger than 86,400,000 ms (one day).
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistService(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being retained for a configuration change; the base class's value
     * is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True from the bindService call until onStop; it stops onStart from binding a second time
     * while the first connection is still on its way.
     */
    private boolean bindRequested;

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player mode is read again on every start, so a changed preference applies when the
        // activity returns.
        playerType = PodcastPreferences.getPlayerMode(this);
        // BIND_AUTO_CREATE creates the service if it is not running; the binding stays until
        // unbindService in onStop.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.evdenix.djlivemusik.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.evdenix.djlivemusik.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent within this app's process, and only
        // while the receivers are registered, between onStart and onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evdenix.djlivemusik.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evdenix.djlivemusik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evdenix.djlivemusik.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evdenix.djlivemusik.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evdenix.djlivemusik.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evdenix.djlivemusik.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evdenix.djlivemusik.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evdenix.djlivemusik.Audio495021.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evdenix.djlivemusik.Audio495021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evdenix.djlivemusik.Audio495021.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evdenix.djlivemusik.Audio495021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evdenix.djlivemusik.Audio495021.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls before the connection completes, from the service reference kept
        // since the last connection, if any.
        updateFromService();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlsColor)
    {
        // -1 means no background colour was found, so the controls background is left unchanged;
        // the control colour is applied either way.
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(controlsColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code for the write-settings screen, distinct from the permission codes 1, 2 and 3.
     */
    private static final int REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Each flag gates both adding a context-menu entry in onItemMenu and handling it in
     * onContextItemSelected; nothing in this class changes them from true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    private int controlsBackgroundColor;
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Polls the service's position while it plays: updates the seek bar and time, and posts itself
     * again every 1000 ms only while isPlaying is true, so polling ends by itself on pause or
     * stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;
            if (seekBar != null)
            {
                int seekPosition = audioService.getCurrentPosition();
                // -1 from the service means no position; the time then reads "0:00".
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private void setPlayPauseVisibility(boolean playing)
    {
        // Pause shows only when the service plays this list; example: playing another screen's
        // list shows the play button here.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;

    /**
     * Picks the control and indicator colours and tints every control with them; the shuffle and
     * repeat indicators get the muted indicator colour, which their icon updaters replace with the
     * control colour for active modes.
     */
    private void applyThemeColors(int swatchColor)
    {
        // -1 means no swatch colour, so the toolbar theme's foreground colour is used; without a
        // toolbar theme controlColor keeps its previous value.
        if (swatchColor == -1)
        {
            int toolbarThemeId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                swatchColor = ThemeAttributes.getForegroundColor(
                        ThemeAttributes.getThemedContext(this, toolbarThemeId));
                controlColor = swatchColor;
            }
        }
        else
        {
            controlColor = swatchColor;
        }
        // Without a toolbar theme the indicators use the control colour itself; with one they get
        // the theme's inactive colour derived from it.
        indicatorColor = controlColor;
        int toolbarThemeId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            indicatorColor = ThemeAttributes.getInactiveColor(
                    ThemeAttributes.getThemedContext(this, toolbarThemeId), controlColor);
        }

        // Each view is looked up directly rather than through the cached fields, so this works
        // before those fields are set.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(controlColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(controlColor);

        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(controlColor);
    }

    /**
     * One Toast object is reused, with its text replaced on each call.
     */
    private Toast toast = null;

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the track at position as the sound chosen by requestCode (1 ringtone, 2 notification, 3
     * alarm), once storage write permission is held. Without it, the permission is requested and
     * onRequestPermissionsResult finishes the job.
     */
    private void saveToSystemSound(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPermissionIndex = position;
        // The pending values are stored first because the permission answer comes back later, in
        // onRequestPermissionsResult, which needs them.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says to explain the request, a dialog asks first; OK requests the
            // permission with the pending code, and cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    ActivityCompat.requestPermissions(Audio495021.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestCode);
                                }
                                else
                                {
                                    pendingRequestCode = -1;
                                    pendingPermissionIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }
            // The request code doubles as the sound type selector, so the answer in
            // onRequestPermissionsResult maps straight back to the type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Example: code 3 with permission already held calls setAsSound with TYPE_ALARM at once;
        // an unknown code does nothing.
        switch (requestCode)
        {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Keeps the request pending and asks the user to open the system screen that grants this app
     * write access to system settings; onActivityResult resumes it.
     */
    private void requestWriteSettings(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPermissionIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI opens the settings page for this app specifically.
                            intent.setData(Uri.parse("package:com.evdenix.djlivemusik"));
                            startActivityForResult(intent, REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS);
                        }
                        else
                        {
                            pendingRequestCode = -1;
                            pendingPermissionIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents; previous and
     * next go to the service only when it holds this list, and otherwise just move the selection
     * locally.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    // This list is handed to the service first, so the play intent's track index
                    // refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // getCurrentIndex is sent as it stands, including -1 when no track is
                    // selected; 0 is used only when there is no playlist.
                    int trackIndex = (playlist != null) ?
                            playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.evdenix.djlivemusik.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evdenix.djlivemusik.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.prev:
            {
                // With the service on this list the step is done by the service, which then
                // broadcasts the new track.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Without this list playing, only the selection moves and the rows are
                    // redrawn; nothing starts playing.
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            break;

            case R.id.next:
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance
                            (Playlist.TriggerType.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            break;

            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                Playlist.PlaylistMode mode = getPlaylistMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, message);
                }
                else
                {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, message);
                }
                break;

            case R.id.indicator_repeat:
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
                // with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    }
                    break;

                    case ONE_TRACK:
                    {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                    }
                    break;

                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // -1 is not a track index, so such items go to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // pendingItem is set before showDialog because onPrepareDialog reads it to start the
        // lookup.
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.source.isStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                // Sound entries first need permission to write system settings; with it
                // saveToSystemSound continues, without it requestWriteSettings asks for it and
                // resumes later.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        saveToSystemSound(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                }
                return true;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        saveToSystemSound(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                }
                return true;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        saveToSystemSound(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                }
                return true;

            // Shares the track's listening text; missing playlists or items produce an error toast
            // instead.
            case 4:
                if (shareMenuEnabled)
                {
                    Intent share = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String shareText = buildListeningText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to,
                                        AppResources.getAppName(this, defaultSourceId));
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (share != null)
                        startActivity(share);
                }
                return true;

            case 11:
                // Download, then play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only remote files that are not streams can be downloaded; other tracks do
                    // nothing here.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isStream())
                    {
                        // Separate NotificationIds.next() values keep the play and load
                        // PendingIntents from being matched to each other or to earlier ones.
                        int requestCode = NotificationIds.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.evdenix.djlivemusik.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evdenix.djlivemusik.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evdenix.djlivemusik.extra.PLAYER_TYPE", 0);
                        // The play intent carries the playlist id, the manager prefix and a load
                        // intent, so the service has what it needs to reload this playlist from
                        // its saved file once the download is done.
                        if (playlist != null)
                            playIntent.putExtra("com.evdenix.djlivemusik.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.evdenix.djlivemusik.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio495021_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.evdenix.djlivemusik.extra.TITLE", title);
                        Intent loadIntent = Audio495021_PlaylistManager.buildLoadIntent(this,
                                "Audio495021_playlist.json");
                        playIntent.putExtra("com.evdenix.djlivemusik.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent the download is not started, since nothing could
                        // start playback afterwards.
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound cache service is called directly; otherwise the cache service
                        // is started with a DOWNLOAD intent carrying the same autoplay intent.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.evdenix.djlivemusik.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evdenix.djlivemusik.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.evdenix.djlivemusik.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.evdenix.djlivemusik.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isStream())
                    {
                        // A bound cache service queues the download; otherwise a DOWNLOAD intent
                        // with autoplay off is sent.
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.evdenix.djlivemusik.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.evdenix.djlivemusik.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.evdenix.djlivemusik.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;

            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                return true;

            // Both play entries simply start the chosen track.
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the chosen row is the current track of the list the
            // service holds; both zero the resume position and turn off auto-resume first.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            case 18:
                // Restart from the beginning
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    // The track playing now is sought to the start and its stored progress reset;
                    // any other track only has its stored progress reset, which needs the cache
                    // service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        // The stored progress is keyed by the playlist's item key, not by the URI
                        // used for downloads.
                        cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case 19:
                // Delete download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent is sent to the cache service.
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.evdenix.djlivemusik.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.evdenix.djlivemusik.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Picks the repeat icon and tint for a mode; off shows the plain icon in the muted indicator
     * colour, and the two active modes use the control colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView button = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (button != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                // One-track repeat is the only mode with its own icon; all-tracks repeat differs
                // from off only by its colour.
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode)
    {
        ImageButton button = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (button != null)
        {
            switch (playlistMode)
            {
                // Shuffle on keeps whatever drawable the button has and only takes the control
                // colour; off and any other mode reset the icon and use the indicator colour.
                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that position is
     * a valid index, that the track is not a stream, and that a phone is present for ringtones,
     * then hands the item and folder to SetRingtoneService.
     */
    private void setAsSound(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An invalid index gives a null item and so the could-not-get-item toast.
                AudioItem audioItem = (playlist.isValidIndex(position)) ?
                        playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    // Live streams cannot become sounds; the toast names the sound type through
                    // getSoundTypeName.
                    if (audioItem.source.isStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only ringtones need a phone; notification and alarm sounds are allowed on
                    // devices without one.
                    boolean phoneAvailable = isPhoneAvailable();
                    if (!phoneAvailable && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // The playlist folder goes with the item so the service can find bundled
                    // files.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evdenix.djlivemusik.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evdenix.djlivemusik.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.evdenix.djlivemusik.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void expandPlaylist()
    {
        Intent expandIntent = new Intent
                ("com.evdenix.djlivemusik.Audio495021.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio495021_PlaylistManager.class);

        // Put current Playlist into the playlist manager so we don't have to rebuild it
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio495021/playlist_919558_810505_495021";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;

        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();

        // Same asset path, load policy, modes and id as in onCreate, so the list the manager
        // expands matches the one built directly.
        builder.id = getClass().getName();
        Playlist newList = builder.build();
        Audio495021_PlaylistManager.setCurrentPlaylist(newList);

        expandIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio495021_track_files);
        expandIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio495021_track_titles);
        expandIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio495021_track_descriptions);
        expandIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio495021_track_types);
        expandIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILENAME",
                "Audio495021_playlist.json");
        // The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler does not
        // save again.
        expandIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Progress starts with the request and ends in PlaylistManagerReceiver on expanded or on
        // an expand error.
        showRefreshProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is shown in the action bar when there is room, with its own icon.
        if (shareInActionBar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; the reference is kept so the
        // progress methods can expand and collapse its action view.
        if (refreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument base overload is given the inflater and menu already filled here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds a track row's context menu; each entry's group id selects the action in
     * onContextItemSelected and its item id is the track's index.
     */
    @Override
    public void onItemMenu(ContextMenu menu, int index)
    {
        // Invalid indices add nothing, not even a header.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            // Group 6 is the track-info entry, handled before the switch in onContextItemSelected.
            int groupId = 6;
            int itemId = index;
            int order = Menu.NONE;
            int titleId = R.string.audio_context_menu_track_info;
            menu.add(groupId, itemId, order, titleId);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on phone-capable devices, matching the check in
        // setAsSound.
        if (ringtoneMenuEnabled && isPhoneAvailable())
        {
            int groupId = 1;
            int itemId = index;
            int order = Menu.NONE;
            int titleId = R.string.audio_context_menu_ringtone;
            menu.add(groupId, itemId, order, titleId);
        }
        if (notificationMenuEnabled)
        {
            int groupId = 2;
            int itemId = index;
            int order = Menu.NONE;
            int titleId = R.string.audio_context_menu_notification_sound;
            menu.add(groupId, itemId, order, titleId);
        }
        if (alarmMenuEnabled)
        {
            int groupId = 3;
            int itemId = index;
            int order = Menu.NONE;
            int titleId = R.string.audio_context_menu_alarm_sound;
            menu.add(groupId, itemId, order, titleId);
        }
        if (shareMenuEnabled)
        {
            int groupId = 4;
            int itemId = index;
            int order = Menu.NONE;
            int titleId = R.string.audio_context_menu_share;
            menu.add(groupId, itemId, order, titleId);
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress; before the menu exists the
     * request is deferred through progressWanted.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWanted = false;
        }
        else
        {
            // Menu not created yet; show progress once it is
            progressWanted = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu created afterwards does not show stale progress.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWanted = false;
    }

    /**
     * Before Android 6.0 (API 23) the write permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneAvailable()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
        {
            int phoneType = telephony.getPhoneType();
            // PHONE_TYPE_NONE means no telephony, as on Wi-Fi-only tablets; without a
            // TelephonyManager the device is assumed to have a phone.
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            return true;
        }
    }

    private void savePlaylist()
    {
        Intent msgIntent = new Intent("com.evdenix.djlivemusik.Audio495021.PlaylistManager.action.SAVE", null,
                this, Audio495021_PlaylistManager.class);
        msgIntent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILENAME",
                "Audio495021_playlist.json");
        // The manager reads the list to save from its static current playlist, so it is set before
        // the SAVE intent is sent.
        Audio495021_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Brings the seek bar, times, title and play or pause button in line with the service; a
     * service holding another list, or none, gets a disabled, zeroed display showing no_track.
     */
    private void updateFromService()
    {
        // The seek bar is looked up on each call, refreshing the reference that onStop clears.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // isPlayingCurrentPlaylist already checks audioService, so this branch also runs for a
            // paused or stopped service holding this list.
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack())
                {
                    // The maximum is the duration, in the same units as getCurrentPosition and the
                    // position broadcasts.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's text only when the view is not cached
                    // yet or no real title is shown, so an error text stays.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    String positionStr;
                    // -1 means no position; the bar then starts at 0 and the time reads "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionStr = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionStr = "0:00";
                    }
                    setCurrentTime(positionStr);

                    int duration = audioService.getDuration();
                    String totalTimeStr = (duration != -1) ?
                            TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totalTimeStr);

                    // Starts the 1000 ms polling loop for a playing track.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; only changes made by the user seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // The service seeks only when it holds this list, but the time text
                        // follows the thumb either way.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            // Update text immediately
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                // Also hides the pause button if the service is paused or stopped.
                setPlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                // Disable seekbar when player service is stopped
                seekBar.setEnabled(false);
                // The rows are redrawn as well, so none still shows a playing mark.
                seekBar.setProgress(0);

                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private String getSoundTypeName(int ringtoneType)
    {
        int id;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid; callers pass only those.
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }
        return getString(id);
    }

    /**
     * Selects the track, then asks the service to play it from this playlist, binding the service
     * first if it is not bound.
     */
    private void playTrackAt(int position)
    {
        // Update selection
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item comes from the adapter; with no adapter, no item or no service only the
        // selection changes.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if ((audioItem == null) || (audioService == null))
            return;

        // This list is handed to the service before the play intent so the track index refers to
        // it.
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        // Autoplay is turned off and resumePosition reset before the play intent, as in
        // onServiceConnected.
        audioService.setAutoResume(false);

        Intent msgIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());

        msgIntent.putExtra("com.evdenix.djlivemusik.extra.TRACK_INDEX", position);
        startService(msgIntent);

        // Cleared so the next setTrackTitle looks the view up again.
        trackTitleView = null;
        // With a connection missing, the play intent is also used to bind; the new connection then
        // runs onServiceConnected's refresh.
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(msgIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // updates view with track position and
            // enables seek bar if we just set a new track
            updateFromService();
        }
    }
}
