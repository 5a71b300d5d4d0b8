/*
 * An IntentService that handles LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * CANCEL is acted on immediately in onStartCommand. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll it through readStatus and the isX
 * helpers. Outcomes are sent as local broadcasts, and errors carry the status name. The working
 * playlist lives in the static currentPlaylist: LOAD and EXPAND replace it, and EXPAND and SAVE
 * read it, so one of them or setCurrentPlaylist must run first. The loader and expander fields let
 * the cancel path and onDestroy stop work in progress.
 */
package com.evdenix.djlivemusik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio487211_PlaylistManager extends IntentService {

    /**
     * Mirrored into shared preferences by setStatus; broadcastError reads it to name the failure.
     */
    private volatile PlaylistStatus status;
    /**
     * Loader and expander are volatile because the worker thread assigns them while onStartCommand
     * and onDestroy on the main thread read and cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class. Later LOAD and
     * EXPAND intents in this instance therefore report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance; IntentService is destroyed when its
     * queue drains.
     */
    private static Playlist currentPlaylist;

    public Audio487211_PlaylistManager() {
        super("Audio487211_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the stored preference keeps its last value
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or finds no file. On cancel the
     * status is left as the caller set it; a failure sets ERROR_LOADING. The time is taken before
     * reading, so reading time does not age the file.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Stored in the field before open so that a CANCEL arriving during the read can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if ((loader.isCancelled()) || (loader.isFailed())) {
                    return null;
                }

                // A non-positive maxAge turns the age check off. Otherwise a file stamped in the
                // future or older than maxAge is stale. For example, with a one-day limit of
                // 86,400,000 ms, a file written 25 hours earlier is 90,000,000 ms old and becomes
                // STALE.
                final long age = now - loader.timestamp;

                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.read(this);
                // FRESH is set and AudioService is told before onHandleIntent stores the playlist
                // as current.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (final FileNotFoundException e) {
                // A missing file leaves NOT_FOUND, which the caller later sends in its
                // PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    /**
     * Sets a maximum age of 0, which turns the staleness check off. A LOAD intent without this
     * extra is held to one day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent("com.evdenix.djlivemusik.Audio487211.PlaylistManager.action.LOAD", null, context, Audio487211_PlaylistManager.class);
        intent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the enum name written by setStatus, so callers in any component see the service's
     * latest step; UNKNOWN is returned until a status has been stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.evdenix.djlivemusik.Audio487211.PlaylistManager", Context.MODE_PRIVATE);

        if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return (status);
    }

    /**
     * Every action and broadcast string used here begins with this prefix.
     */
    public static String getActionPrefix() {
        return ("com.evdenix.djlivemusik.Audio487211.PlaylistManager" + '.');
    }

    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException on write ends in ERROR_SAVING
     * and an ERROR broadcast. Only a completed write sends PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename)
    {
        boolean success = false;

        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field now holds a writer, which is why onDestroy does not cancel it while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                }
                catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (success) {
            final Intent intent = new Intent();
            intent.setAction("com.evdenix.djlivemusik.Audio487211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that
     * follows; a receiver calling readStatus then sees it.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences sharedPrefs = getSharedPreferences("com.evdenix.djlivemusik.Audio487211.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when known; the status extra is always present so
     * receivers can tell the failure kinds apart.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.evdenix.djlivemusik.Audio487211.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled; every broadcast in this class depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load or build is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isPending()) || (loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent rawIntent) {
        // A null intent is ignored.
        if (rawIntent != null) {
            final String action = rawIntent.getAction();

            if ("com.evdenix.djlivemusik.Audio487211.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = rawIntent.getStringExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent.
                final long maxAge = rawIntent.getLongExtra("com.evdenix.djlivemusik.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once with ERROR_LOADING and is never
                // opened.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING through ERROR rather than PLAYLIST_NOT_LOADED. The
                    // expander check also covers a builder left cancelled by an earlier EXPAND in
                    // this instance.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist == null) {
                        // The status extra here is whatever loadPlaylist left: NOT_FOUND, STALE,
                        // ERROR_LOADING, or LOADING after a cancel-free early return.
                        final Intent intent = new Intent();
                        intent.setAction("com.evdenix.djlivemusik.Audio487211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.STATUS", status.name());
                        intent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                    else if (loadedPlaylist != null) {
                        final Intent intent = new Intent();
                        intent.setAction("com.evdenix.djlivemusik.Audio487211.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getCurrentPlaylist
                        // gets the new playlist.
                        currentPlaylist = loadedPlaylist;
                        intent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILENAME", filename);
                        intent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            }
            else if ("com.evdenix.djlivemusik.Audio487211.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                // Without a current playlist there is nothing to expand; the final else reports
                // ERROR_EXPANDING with a null playlist id.
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // The four string arrays that supply the new tracks are named by resource ids
                    // carried in the intent.
                    final int filesResId = rawIntent.getIntExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = rawIntent.getIntExtra("com.evdenix.djlivemusik.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = rawIntent.getIntExtra("com.evdenix.djlivemusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = rawIntent.getIntExtra("com.evdenix.djlivemusik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = rawIntent.getStringExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING after a successful
                    // expansion.
                    final boolean saveAfterExpanding = (("".equals(filename)) ? (false) : (rawIntent.getBooleanExtra("com.evdenix.djlivemusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    // A cancel seen before building reports CANCELLED_EXPANDING with the old id
                    // and stops without touching currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else {
                        if (oldPlaylist != null) {
                            final Resources resources = getResources();

                            if (resources != null) {
                                // The builder keeps the old playlist's id and name; its timestamp,
                                // metadata, options and extras are copied over before the tracks
                                // are added.
                                expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

                                if (expander != null) {
                                    String[] newPlaylistFilesArray = resources.getStringArray(filesResId);
                                    String[] newPlaylistTitles = resources.getStringArray(titlesResId);
                                    String[] newPlaylistDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] newTrackTypes = resources.getStringArray(trackTypesResId);
                                    expander.timestamp = oldPlaylist.timestamp;
                                    expander.metadata = oldPlaylist.metadata;
                                    expander.options = oldPlaylist.options;
                                    expander.extras = oldPlaylist.extras;
                                    expandedPlaylist = expander.addTracks(newPlaylistFilesArray, newPlaylistTitles, newPlaylistDescriptions, newTrackTypes).build();
                                }
                            }
                        }
                    }

                    // A builder cancelled during the build reports CANCELLED_EXPANDING even if
                    // build returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent intent = new Intent();
                            intent.setAction("com.evdenix.djlivemusik.Audio487211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            intent.putExtra("com.evdenix.djlivemusik.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent);
                        }

                        // Saving runs within the same intent, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.evdenix.djlivemusik.Audio487211.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the static current playlist; with none set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = rawIntent.getStringExtra("com.evdenix.djlivemusik.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.evdenix.djlivemusik.Audio487211.PlaylistManager.action.CANCEL".equals(action)) {
                // See onStartCommand, below.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent rawIntent, final int flags, final int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued. A CANCEL therefore
        // reaches a load or build that is still running on the worker thread.
        if ((rawIntent != null) && ("com.evdenix.djlivemusik.Audio487211.PlaylistManager.action.CANCEL".equals(rawIntent.getAction())))
        {
            cancelled = true;

            if (loader != null) {
                // The loader's state is set directly; loadPlaylist checks isCancelled right after
                // open returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks for the service to stop, which leads to onDestroy cancelling any pending or
            // running work.
            stopSelf();
        }

        // The superclass queues every intent, including CANCEL, for onHandleIntent and returns its
        // restart mode.
        return (super.onStartCommand(rawIntent, flags, startId));
    }
}
