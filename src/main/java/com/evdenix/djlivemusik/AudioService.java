/*
 * Commands arrive through onStartCommand. A PLAY for a playlist the service does not hold parks
 * its index and title in the pending fields and asks for a reload. The managers' static callbacks
 * then post to the main-thread handler, and takePendingPlaylist or setPlaylist resumes the
 * request. playTrack builds a fresh MediaPlayer for every track and prepares it asynchronously;
 * onPrepared starts it, and onCompletion asks the playlist for the next index. Every state change
 * goes through setState, which mirrors the state into the playlist, runs the position ticker,
 * updates the foreground notification and broadcasts.
 */
package com.evdenix.djlivemusik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist through MediaPlayer. The screens bind to it (ServiceBinder),
 * hand it their playlist and drive it with the audio.action intents; it reports back by local
 * broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR).
 * Asset tracks are read from the playlist's folder, remote files and live streams by URL, and a
 * remote file the audio cache holds is played from its cached copy.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names travel in the STATE_CHANGED broadcast (extra.STATE), so they must stay as they
     * are.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    } // enum PlaybackState

    private static final String ACTION_PLAY = "com.evdenix.djlivemusik.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.evdenix.djlivemusik.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.evdenix.djlivemusik.audio.action.STOP";
    private static final String ACTION_PREV = "com.evdenix.djlivemusik.audio.action.PREV";
    private static final String ACTION_NEXT = "com.evdenix.djlivemusik.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.evdenix.djlivemusik.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.evdenix.djlivemusik.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.evdenix.djlivemusik.extra.PLAYLIST_ID";
    /**
     * The screen's playlist manager action prefix; "broadcast.ERROR" and
     * "broadcast.PLAYLIST_NOT_LOADED" are appended to it to learn that a reload failed.
     */
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.evdenix.djlivemusik.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.evdenix.djlivemusik.extra.TITLE";
    /**
     * A PendingIntent that the service sends to make the screen's playlist manager reload the
     * playlist.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evdenix.djlivemusik.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.evdenix.djlivemusik.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.evdenix.djlivemusik.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.evdenix.djlivemusik.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.evdenix.djlivemusik.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.evdenix.djlivemusik.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.evdenix.djlivemusik.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.evdenix.djlivemusik.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.evdenix.djlivemusik.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.evdenix.djlivemusik.broadcast.ERROR";

    /**
     * The cache file both screens select on the cache service; a remote file downloaded into it
     * is played from the cached copy.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * The channel is created, on Android O and later, each time updateNotification shows the
     * notification.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /**
     * POSITION_CHANGED is sent at this interval while playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The running instance, so the playlist managers' static calls reach it.
     */
    private static WeakReference<AudioService> runningService = new WeakReference<>(null);

    /**
     * Position (ms) the next prepared track starts at; reset to 0 once used.
     */
    public int resumePosition = 0;

    /**
     * While true, a PLAY that is waiting for its playlist (see PLAYLIST_LOAD_INTENT) plays once
     * the playlist arrives. The screens clear it when they take over the service.
     */
    private boolean autoResume = false;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Changed only in setState, which also copies it into the playlist and broadcasts it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Echoed in every STATE_CHANGED. An intent without the extra leaves the last value in place.
     */
    private int playerType = 0;

    /**
     * A PLAY for a playlist the service does not hold: its id, track index and title wait for
     * onPlaylistLoaded / onPlaylistExpanded / setPlaylist.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the waiting PLAY named no index.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    /**
     * Registered only while a PLAY waits for a manager whose prefix was given; clearPending and
     * onDestroy remove it.
     */
    private BroadcastReceiver managerReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so the managers' worker-thread callbacks reach takePendingPlaylist
     * on the main thread, like onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself only while Playing. setState and releasePlayer remove it first, so
            // at most one tick is queued: a play sends a position every second until a pause.
            if (state == PlaybackState.Playing) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        } // run()
    }; // positionRunnable

    public static String getPlayAction() {
        return ACTION_PLAY;
    } // getPlayAction()

    public static String getPauseAction() {
        return ACTION_PAUSE;
    } // getPauseAction()

    public static String getStopAction() {
        return ACTION_STOP;
    } // getStopAction()

    public static String getPrevAction() {
        return ACTION_PREV;
    } // getPrevAction()

    public static String getNextAction() {
        return ACTION_NEXT;
    } // getNextAction()

    /**
     * Called by a playlist manager (on its worker thread) when it has loaded a saved playlist.
     * A service waiting for that playlist takes it and plays the waiting track.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    } // onPlaylistLoaded()

    /**
     * Called by a playlist manager (on its worker thread) with the playlist it has just
     * expanded. A service waiting for that playlist takes it when it holds the waiting track;
     * otherwise it keeps waiting for a list that has it, which the screen hands over with
     * setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    } // onPlaylistExpanded()

    private static void deliverPlaylist(final Playlist playlist) {
        final AudioService service = runningService.get();
        // With no running service, or a null playlist, the delivery is dropped.
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePendingPlaylist(playlist);
                } // run()
            });
        }
    } // deliverPlaylist()

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = new WeakReference<>(this);
    } // onCreate()

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    } // onBind()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Read before dispatch, so the STATE_CHANGED sent by this very command already carries
            // the new type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            }
            else if (ACTION_PAUSE.equals(action)) {
                pause();
            }
            else if (ACTION_STOP.equals(action)) {
                stop();
            }
            else if (ACTION_PREV.equals(action)) {
                if (playlist != null) {
                    // previous() and advance() return the new index, or -1 when there is none;
                    // moveTo ignores -1.
                    moveTo(playlist.previous());
                }
            }
            else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    moveTo(playlist.advance(Playlist.TriggerType.MANUAL));
                }
            }
        } // if have intent
        // The system does not restart the service by itself after killing it.
        return START_NOT_STICKY;
    } // onStartCommand()

    @Override
    public void onDestroy() {
        releasePlayer();
        unregisterManagerReceiver();
        // A newer instance may already have registered itself, so only this instance's own
        // reference is cleared.
        if (runningService.get() == this) {
            runningService = new WeakReference<>(null);
        }
        super.onDestroy();
    } // onDestroy()

    /**
     * PLAY with a track index plays that track of the current playlist; the index of the track
     * that is paused resumes it. With a PLAYLIST_ID the service does not hold, the screen's
     * playlist is reloaded first through PLAYLIST_LOAD_INTENT.
     */
    private void handlePlay(Intent intent) {
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming another playlist, or any playlist while none is held, waits. A PLAY
        // without an id uses the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId, trackIndex);
            return;
        }
        if (playlist == null) {
            return;
        }
        // Without an index, the playlist's current track is used.
        if (trackIndex == -1) {
            trackIndex = playlist.getCurrentIndex();
        }
        // Resumes only when the paused index still holds the same track. Example: paused at 3,
        // PLAY 3 resumes, while PLAY 4, or a changed list, opens a fresh player.
        if (state == PlaybackState.Paused && trackIndex == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(trackIndex), currentItem)) {
            resume();
        }
        else {
            playTrack(trackIndex);
        }
    } // handlePlay()

    /**
     * Remembers the PLAY until its playlist arrives and asks the screen's playlist manager for
     * it; the manager's ERROR or PLAYLIST_NOT_LOADED (no saved file, or a stale one) broadcast
     * ends the wait.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int trackIndex) {
        // Overwrites any earlier waiting PLAY, so only the latest request is served.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        autoResume = true;
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix, no failure is heard; the wait then ends only with a matching playlist
        // or with setAutoResume(false).
        if (prefix != null) {
            unregisterManagerReceiver();
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent managerIntent) {
                    if (autoResume && pendingPlaylistId != null) {
                        String message = getString(R.string.error_playing,
                                (pendingTitle != null) ? pendingTitle : "");
                        // Clears the wait, which also unregisters this receiver, before the
                        // message goes out.
                        clearPending();
                        sendError(message);
                    }
                } // onReceive()
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a load intent, nothing asks for the playlist, but the PLAY still waits for a
        // delivery or for setPlaylist.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent is only logged; the PLAY keeps waiting.
                e.printStackTrace();
            }
        }
    } // waitForPlaylist()

    /**
     * Takes a playlist that has the id a waiting PLAY asked for and plays the waiting track: the
     * one at the waiting index when it carries the waiting title, else the first one with that
     * title. A playlist without that track leaves the PLAY waiting.
     */
    private void takePendingPlaylist(Playlist newPlaylist) {
        // A playlist with another id, such as one delivered for a different screen, is ignored.
        if (!autoResume || pendingPlaylistId == null || !pendingPlaylistId.equals(newPlaylist.id)) {
            return;
        }
        int trackIndex = -1;
        // Example: waiting for index 2, "B". The list ["A","C","B"] gives 2, and ["B","A"] falls
        // back to the title search and gives 0. With no title, an invalid index leaves the PLAY
        // waiting.
        if (newPlaylist.isValidIndex(pendingTrackIndex) && (pendingTitle == null
                || pendingTitle.equals(newPlaylist.getItem(pendingTrackIndex).title))) {
            trackIndex = pendingTrackIndex;
        }
        else if (pendingTitle != null) {
            for (int i = 0; i < newPlaylist.size() && trackIndex == -1; ++i) {
                if (pendingTitle.equals(newPlaylist.getItem(i).title)) {
                    trackIndex = i;
                }
            }
        }
        if (trackIndex != -1) {
            // Cleared before setPlaylist, whose own call to takePendingPlaylist then returns at
            // once instead of starting the track twice.
            clearPending();
            setPlaylist(newPlaylist);
            resumePosition = 0;
            playTrack(trackIndex);
        }
    } // takePendingPlaylist()

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        autoResume = false;
        unregisterManagerReceiver();
    } // clearPending()

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    } // unregisterManagerReceiver()

    /**
     * Opens the track at trackIndex and prepares it; it starts playing once prepared. A source
     * that cannot be opened stops the service's playback and sends ERROR.
     */
    private void playTrack(int trackIndex) {
        // The old player is released first, so two tracks never play at once.
        releasePlayer();
        AudioItem item = (playlist != null && playlist.isValidIndex(trackIndex))
                ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            // currentItem is kept, so getCurrentItem still names the last opened track.
            setState(PlaybackState.Stopped);
            return;
        }
        // The index is set before opening, so a failure still leaves the playlist on the requested
        // row.
        playlist.setCurrentIndex(trackIndex);
        currentItem = item;
        nowPlayingText = (item.title != null) ? item.title : "";
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "rock" and uri "a.mp3" give "rock/a.mp3"; without a folder the
                // uri alone is used.
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed in finally, even when setDataSource throws.
                    afd.close();
                }
            } // if asset
            else {
                String cachedPath = getCachedPath(item);
                // The cached file takes priority; without one, the URL is streamed.
                player.setDataSource((cachedPath != null) ? cachedPath : item.uri);
            }
            // The screens hear Preparing, the new title and TRACK_CHANGED before preparing begins;
            // playback itself starts later in onPrepared.
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failPlayback(e.toString());
        }
    } // playTrack()

    /**
     * The cached copy of a remote file, or null when the audio cache has none. A finished
     * download is kept (the keep flag); a file still downloading is not.
     */
    private String getCachedPath(AudioItem item) {
        if (item.isRemote()) {
            // Only the map of AUDIO_CACHE_FILENAME that the cache service currently publishes is
            // consulted; without it, the track streams.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
            if (cacheMap != null && cacheMap.getItem(item.uri).keep) {
                String path = cacheMap.getPath(item.uri);
                // Checked on disk, so a cached file deleted since falls back to the URL.
                if (path.length() > 0 && new File(path).exists()) {
                    return path;
                }
            }
        }
        return null;
    } // getCachedPath()

    private void failPlayback(String reason) {
        String title = (currentItem != null && currentItem.title != null) ? currentItem.title : "";
        Log.w("AudioService", "cannot play " + title + ": " + reason);
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Sent after the state: the screens blank the title on Stopped, then show the message.
        sendError(getString(R.string.error_playing, title));
    } // failPlayback()

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (resumePosition > 0) {
            // Example: seekTo(30000) during Preparing makes the track start at 30 s. The value is
            // cleared so the next track starts at 0.
            player.seekTo(resumePosition);
            resumePosition = 0;
        }
        player.start();
        setState(PlaybackState.Playing);
    } // onPrepared()

    /**
     * At the end of a track the playlist picks the next one by its repeat and shuffle modes;
     * with none left, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int nextIndex = (playlist != null) ? playlist.advance(Playlist.TriggerType.AUTOMATIC) : -1;
        // -1 from advance means the playlist has nothing left under its modes.
        if (nextIndex != -1) {
            playTrack(nextIndex);
        }
        else {
            stop();
        }
    } // onCompletion()

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failPlayback("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    } // onError()

    /**
     * PREV and NEXT: the playlist has moved to trackIndex (-1: there is no track that way, and
     * nothing changes). An active track moves along; with none, only the selection moves, and
     * the state is sent again so the screens redraw their rows.
     */
    private void moveTo(int trackIndex) {
        if (trackIndex == -1) {
            return;
        }
        // The playlist has already moved its index; a stopped service just tells the screens.
        if (state == PlaybackState.Stopped) {
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            sendState();
        }
        else {
            // Cleared so the new track starts at the beginning.
            resumePosition = 0;
            playTrack(trackIndex);
        }
    } // moveTo()

    private void pause() {
        // Only Playing can pause; a pause while Preparing or Paused is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    } // pause()

    private void resume() {
        // Reached only from handlePlay in the Paused state, when the player still exists.
        player.start();
        setState(PlaybackState.Playing);
    } // resume()

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    } // stop()

    private void releasePlayer() {
        // The ticker is cancelled along with the player.
        handler.removeCallbacks(positionRunnable);
        if (player != null) {
            player.release();
            player = null;
        }
    } // releasePlayer()

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state so screens drawing its rows can show the playing one.
            playlist.playbackState = newState;
        }
        handler.removeCallbacks(positionRunnable);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionRunnable, POSITION_INTERVAL_MILLIS);
        }
        // The notification is updated first, then STATE_CHANGED goes out.
        updateNotification();
        sendState();
    } // setState()

    /**
     * While a track is active the service runs in the foreground with a notification showing the
     * now-playing text; tapping it opens the screen whose playlist plays (a playlist's id is its
     * screen's class name) with fromNotification set. Stopping removes it.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Passing true also removes the notification.
            stopForeground(true);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent screenIntent = new Intent();
        // The target screen is the class named by playlist.id, so a playlist must be held whenever
        // the state is not Stopped.
        screenIntent.setClassName(this, playlist.id);
        screenIntent.putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras; FLAG_IMMUTABLE keeps them from being changed.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setContentTitle(nowPlayingText)
                .setSmallIcon((state == PlaybackState.Paused) ? android.R.drawable.ic_media_pause
                                                               : android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setShowWhen(false)
                .build();
        // The same id each time, so every state change replaces the one notification.
        startForeground(R.id.audio_playback_notification, notification);
    } // updateNotification()

    private void sendState() {
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    } // sendState()

    private void sendNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    } // sendNowPlayingText()

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    } // sendError()

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    } // newBroadcast()

    /* ==== state the screens read ==== */

    public PlaybackState getState() {
        return state;
    } // getState()

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    } // isPlaying()

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    } // isPaused()

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    } // isStopped()

    /**
     * True while the service is ready for a new track: nothing is playing or paused (Stopped, or
     * a track still Preparing). Audio495021 plays a requested track only then; isStopped() is
     * Stopped alone.
     */
    public boolean isStoppedOrPreparing() {
        return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
    } // isStoppedOrPreparing()

    /**
     * True while the active track is a live stream.
     */
    public boolean isStreaming() {
        return player != null && currentItem != null && currentItem.source.isStream();
    } // isStreaming()

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    public boolean hasActiveTrack() {
        return player != null;
    } // hasActiveTrack()

    /**
     * The last track the service opened (it stays after a stop), or null.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    } // getCurrentItem()

    public String getNowPlayingText() {
        return nowPlayingText;
    } // getNowPlayingText()

    /**
     * Length of the active track in ms; -1 when unknown (nothing prepared, or a live stream).
     */
    public int getDuration() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            int duration = player.getDuration();
            // A duration that is not positive, as a live stream reports, becomes -1.
            return (duration > 0) ? duration : -1;
        }
        return -1;
    } // getDuration()

    /**
     * Position in the active track in ms; -1 when unknown.
     */
    public int getCurrentPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    } // getCurrentPosition()

    /**
     * Seeks the prepared track; a track still preparing starts at the position instead.
     */
    public void seekTo(int position) {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
        }
        else if (state == PlaybackState.Preparing) {
            // In other states, a seek is ignored.
            resumePosition = position;
        }
    } // seekTo()

    public Playlist getPlaylist() {
        return playlist;
    } // getPlaylist()

    /**
     * A screen hands over its playlist. The track that is playing goes on playing; a PLAY
     * waiting for this playlist plays now.
     */
    public void setPlaylist(Playlist playlist) {
        // A playlist given up no longer shows a playing row.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes on the current state, even though the track playing came from
            // the previous list.
            playlist.playbackState = state;
            // A waiting PLAY for this playlist starts here when the list holds its track.
            takePendingPlaylist(playlist);
        }
    } // setPlaylist()

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    } // getRepeatMode()

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist, the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    } // setRepeatMode()

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    } // getPlaylistMode()

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
        // False drops the waiting PLAY and its receiver; true only sets the flag and does not
        // restore an earlier wait.
        if (!autoResume) {
            clearPending();
        }
    } // setAutoResume()

} // class AudioService
