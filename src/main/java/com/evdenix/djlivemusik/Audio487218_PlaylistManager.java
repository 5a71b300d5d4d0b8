/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through local broadcasts. Every status change is written both to a volatile field
 * and to private SharedPreferences under "STATUS", so the static helpers can read it from any
 * ContextWrapper without a service instance. The last loaded or expanded playlist sits in a static
 * field that ACTION_EXPAND and ACTION_SAVE read, so expanding or saving needs an earlier load or a
 * call to setCurrentPlaylist. A cancel intent is seen first in onStartCommand, which flags the
 * service and cancels the active loader or expander.
 */
package com.evdenix.djlivemusik;

import static com.evdenix.djlivemusik.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio487218_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.evdenix.djlivemusik.Audio487218.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.evdenix.djlivemusik.PlaylistManager.extra.";

	private static final String BROADCAST_PREFIX
	= "com.evdenix.djlivemusik.Audio487218.PlaylistManager.broadcast.";

	private static final String BROADCAST_ERROR
	= BROADCAST_PREFIX + "ERROR";

	private static final String BROADCAST_PLAYLIST_LOADED
	= BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED
	= BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED
	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED
	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String EXTRA_MAX_AGE_MILLISECS
	= EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID
	= EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_STATUS
	= EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_FILENAME
	= EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_FILES_RES_ID
	= EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID
	= EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID
	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID
	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING
	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


	private static final String ACTION_LOAD
	= ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE
	= ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND
	= ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL
	= ACTION_PREFIX + "action.CANCEL";


	/**
	 * 86,400,000 ms fits in an int, so the product does not overflow. It is the max age used only
	 * when a load intent carries no max-age extra.
	 */
	private static final long TWENTY_FOUR_HOURS_MILLISECS = 24 * 60 * 60 * 1000;


	/**
	 * These three fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcaster;


	/**
	 * Static, so the playlist outlives each service instance, which IntentService destroys once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = UNKNOWN;

	public Audio487218_PlaylistManager() {
		super("Audio487218_PlaylistManager");
	}

	/**
	 * Returns null on cancel, failure, stale cache, missing file or I/O error. Cancel leaves the
	 * status at LOADING; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
								  final long maxAgeMillis) {

		// The loader is stored in the field before open(), so a cancel that arrives during open()
		// reaches this same loader.
		final Playlist.PlaylistLoader ldr = loader
		= new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (null != ldr) {

			try {
				final long loadingStart = System.currentTimeMillis();

				ldr.open(this, filename);

				if (loader.isFailed()) {
					setStatus(ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				// Example: start 100,000, timestamp 40,000 gives age 60,000, under 86,400,000, so
				// the file is read. A timestamp later than the start gives a negative age, which
				// counts as stale. A maxAgeMillis of zero or less skips the check entirely.
				final long cacheAge = loadingStart - ldr.timestamp;
				if (0 < maxAgeMillis && (cacheAge < 0 || cacheAge > maxAgeMillis)) {
					setStatus(STALE);
					return null;
				}
				playlist = ldr.read(this);
				setStatus(FRESH);
				// AudioService hears of the playlist before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException fnfe) {
				setStatus(NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	static final PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
		PlaylistStatus result = UNKNOWN;
		final SharedPreferences sharedPrefs
		= ctxWrapper.getSharedPreferences(
		"com.evdenix.djlivemusik.Audio487218.PlaylistManager",
		Context.MODE_PRIVATE);
		if (null != sharedPrefs && sharedPrefs.contains("STATUS")) {
			// The stored string always comes from setStatus via name(), so valueOf maps it back to
			// a constant.
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Returns the same text as ACTION_PREFIX.
	 */
	public static final String getActionPrefix() {
		return "com.evdenix.djlivemusik.Audio487218.PlaylistManager.";
	}

	static final Intent createLoadIntent(final Context ctx,
										 final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
										 ctx, Audio487218_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a saved
		// file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (null == playlist
		|| null == filename
		|| "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(SAVING);
		// The loader field now wraps the playlist for writing; onDestroy leaves it alone while the
		// status is SAVING, so a write in progress is not cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}

		try {
			loader.write(this, filename);

			setStatus(SAVED);

			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcaster.sendBroadcast(intent);
		} catch (final IOException ioe) {
			ioe.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Trimming the trailing dot from ACTION_PREFIX yields the same preferences name that
		// readStatus uses, so both sides share one file.
		final SharedPreferences sharedPrefs
		= getSharedPreferences(
		ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
		Context.MODE_PRIVATE);
		if (null != sharedPrefs) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a readStatus call made right after sees the
				// new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename,
								final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must set the error status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(intent);
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers return whatever setStatus last committed, which may come from a service
	 * instance that no longer runs.
	 */
	static final boolean isExpanding(final ContextWrapper ctxWrapper) {
		return (EXPANDING == readStatus(ctxWrapper));
	}

	static final boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return (LOADING == status || EXPANDING == status);
	}

	static final boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return (SAVING == status || EXPANDING == status);
	}

	@Override public void onCreate() {
		super.onCreate();

		// Every broadcast path uses this manager, so it must be set here before any intent is
		// handled.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {

		if (null != loader && (SAVING != status)
		&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Unlike the loader, the expander is cancelled whatever the status.
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time.
	 */
	@Override protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so an invalid request still
				// moves through LOADING to ERROR_LOADING.
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
														TWENTY_FOUR_HOURS_MILLISECS);
				if (null == filename || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// A cancel from onStartCommand may have set any of these three, so all three are
				// checked after the load returns.
				if (cancelled
				|| (null != loader && loader.isCancelled())
				|| (null != expander && expander.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (null != playlist) {
					if (null != playlist) {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME,
											 filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID,
											 playlist.id);
						localBroadcaster.sendBroadcast(localIntent);
					}
					return;
				}
				// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(notLoadedIntent);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				final Playlist original = Audio487218_PlaylistManager.currentPlaylist;
				Playlist expanded = null;
				String origPlaylistId = null;
				// Expansion works on the static playlist, so without an earlier load it fails at
				// once with ERROR_EXPANDING.
				if (null == original) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				}
				origPlaylistId = original.id;
				// Each resource extra must name a string-array resource, because all four are
				// passed to getStringArray below.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpand
				= !"".equals(filename)
				&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else if (null != original) {
					final Resources resources = getResources();
					if (null != resources) {
						// The builder keeps the original id and name, and the lines below copy the
						// other metadata, so only the tracks differ.
						expander
						= new Playlist.PlaylistBuilder(original.id, original.name);
						if (null != expander) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions
							= resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(typesResId);
							expander.description = original.description;
							expander.imageUrl = original.imageUrl;
							expander.author = original.author;
							expander.link = original.link;
							expanded = expander.addTracks(files,
												   titles,
												   descriptions,
												   trackTypes).build();
						}
					}
				}
				// A cancel that arrives while tracks are added is seen here, after build()
				// returns.
				if (null != expander && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				}
				if (null != expanded) {

					// Order: the status becomes EXPANDED, AudioService is told, receivers are
					// told, and only then may saving move the status on to SAVING and then SAVED
					// or ERROR_SAVING.
					setStatus(EXPANDED);
					AudioService.onPlaylistExpanded(expanded);

					if (null != expanded) {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						localBroadcaster.sendBroadcast(localIntent);
					}
					if (saveAfterExpand) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(SAVING);
				final Playlist playlist = Audio487218_PlaylistManager.currentPlaylist;
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the worker handles it, so a cancel
	 * reaches work already in progress instead of waiting in the queue.
	 */
	@Override public int onStartCommand(final Intent intent,
										final int flags,
										final int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// The cancel intent is still passed to super below and queued, but onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
