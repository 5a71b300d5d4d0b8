/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts and persists a PlaylistStatus name to private
 * SharedPreferences, so other components can query progress through the static helpers. A load
 * reads a file through Playlist.PlaylistLoader, may reject it as stale, and stores the result in
 * the static currentPlaylist. Expand rebuilds currentPlaylist with tracks from four string-array
 * resources through Playlist.PlaylistBuilder and may then save it, while save writes
 * currentPlaylist back to a file, so both need an earlier load or setCurrentPlaylist. Cancel
 * requests are acted on in onStartCommand, which flags the active loader or builder and stops the
 * service.
 */
package com.evdenix.djlivemusik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading/expanding a playlist on a background thread.
 */
public class Audio495021_PlaylistManager extends IntentService {

    /**
     * IntentService needs a public no-argument constructor; the string passed to super names its
     * worker thread.
     */
    public Audio495021_PlaylistManager() {
        super("Audio495021_PlaylistManager");
    }

    /**
     * Builds an intent that loads the given playlist file without checking its age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio495021_PlaylistManager.ACTION_LOAD, null, context,
                Audio495021_PlaylistManager.class);
        intent.putExtra(Audio495021_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only runs when the
        // value is above zero; without this extra, onHandleIntent would fall back to its one-day
        // default.
        intent.putExtra(Audio495021_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Kept in step with the preferences by setStatus; volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance, which the IntentService destroys once its queue
     * is empty; expand and save read it on later requests.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    /**
     * Reads the persisted value instead of the field, so any component can ask without a reference
     * to the running service; it falls back to UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(Audio495021_PlaylistManager.getPrefix(),
                MODE_PRIVATE);
        if (pref != null && pref.contains(Audio495021_PlaylistManager.PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(Audio495021_PlaylistManager.PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private static final String
            PREFIX = "com.evdenix.djlivemusik.Audio495021.PlaylistManager.";

    /**
     * ACTION_ values are sent to this service; BROADCAST_ values are the local broadcasts it sends
     * back.
     */
    public static final String
            ACTION_LOAD = PREFIX + "action.LOAD"
            , BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED"
            , BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED"
            , ACTION_EXPAND = PREFIX + "action.EXPAND"
            , BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED"
            , ACTION_CANCEL = PREFIX + "action.CANCEL"
            , ACTION_SAVE = PREFIX + "action.SAVE"
            , BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED"
            , BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Key inside the preferences file that is named by PREFIX.
     */
    public static final String
            PREF_STATUS = "STATUS";

    // Extras use a prefix without the "Audio495021" part
    private static final String
            EXTRA_PREFIX = "com.evdenix.djlivemusik.PlaylistManager.";

    public static final String
            EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"
            , EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"
            , EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"
            , EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"
            , EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"
            , EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"
            , EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"
            , EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"
            , EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns null on cancellation, open failure, staleness, a missing file or an IO error, and
     * sets a status for every case except cancellation. Example: with a max age of 86,400,000 ms
     * (one day) and a file timestamp 90,000,000 ms before now, the age exceeds the limit and the
     * result is STALE. A timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before open so the time spent opening the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isFailed()) {
                    // A cancelled loader leaves the status at LOADING here; onHandleIntent then
                    // replaces it with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                long ageMilliseconds = now - loader.timestamp;
                if (maxAgeMilliseconds > 0) {
                    if (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio495021_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING plus
     * an error broadcast carrying the filename, which may be null; an IOException during the write
     * ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean failed = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
            // while the status is SAVING, so a write in progress is not cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    failed = false;

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit, which writes synchronously, so a getStatus call made after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences pref = getSharedPreferences(
                Audio495021_PlaylistManager.getPrefix(), MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(Audio495021_PlaylistManager.PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name so receivers can tell which failure occurred;
     * callers therefore set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this; onCreate runs before any request reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save is allowed to finish, but a pending or running load is flagged cancelled, and a
        // running or pending expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * These helpers go through getStatus, so they reflect the last persisted value rather than
     * this instance's field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
        } else {
            return;
        }

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 1000 × 60 × 60 × 24 = 86,400,000 ms (one day) applies only when the
            // extra is absent.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked first, so a cancel wins even if a playlist was returned.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting so receivers can call getCurrentPlaylist as soon
                    // as they hear of the load.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING (also for a file the loader could not read).
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else {
                // A null or empty filename never reaches the loader and is reported as a loading
                // error.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Copied into a local so a setCurrentPlaylist call during the expansion does not
            // switch playlists partway through.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                Playlist expandedPlaylist = null;
                String playlistId = playlist.id;

                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the save; a null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the source playlist's id and name, and the next lines
                        // copy its remaining metadata.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);

                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.genre = playlist.genre;
                            expander.coverImage = playlist.coverImage;

                            // The four resource arrays are passed to addTracks together, in this
                            // order, before build produces the expanded playlist.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancellation during building wins over any result and reports the playlist id
                // captured before expansion.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later ACTION_SAVE
                        // writes the expanded version.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Saving runs after the expanded broadcast, so the status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Reached when no playlist has been loaded or set, so there is no id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // Set here so isSavingOrExpanding is true even when savePlaylist rejects its inputs
            // before setting SAVING itself.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread when the request arrives, not when it is dequeued, so a cancel takes
     * effect while another request is still running. The cancel intent is still queued afterwards
     * and does nothing in onHandleIntent. stopSelf leads to onDestroy, which checks the loader and
     * expander again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
