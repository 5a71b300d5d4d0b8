/*
 * Drives AudioService through intents with PlayerHost, which builds the service, sends start
 * intents, records chosen broadcasts and runs started services. Playlists come from Audio487218's
 * resource arrays under an asset path. seen() turns the recorded broadcasts into "ACTION value"
 * strings and empties the record, so each check sees only new ones. The tests cover the foreground
 * notification and its screen intent, an asset that cannot be opened, and a kept cached copy
 * played instead of the remote URL. They also cover a PLAY that arrives before the service has its
 * playlist and must wait for a load or an expansion.
 */
package com.evdenix.djlivemusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService driven by its intents, with Audio487218's asset tracks: what the screens' tests
 * (PlaybackScreenTest) do not reach: the notification, an asset that cannot be opened, a cached
 * copy, and a PLAY that waits for its playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.evdenix.djlivemusik.";
    private static final String FILENAME = "Audio487218_playlist.json";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PlayerHost host;
    private AudioService service;

    @Before
    public void setUp() {
        host = new PlayerHost();
        service = host.player();
        // Only these three broadcast actions are recorded; others pass unseen.
        host.record(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    }

    private Playlist assetPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.assetPath = "Audio487218/playlist_919558_810505_487218";
        // loadResources returns the builder to go on with, so it is assigned back.
        builder = builder.loadResources(host.app, R.array.Audio487218_track_files,
                R.array.Audio487218_track_titles, R.array.Audio487218_track_descriptions,
                R.array.Audio487218_track_types);
        // The id is Audio487218's class name; the notification's screen intent and the waiting
        // PLAY below name the same class.
        builder.id = Audio487218.class.getName();
        return builder.build();
    }

    private void play(int trackIndex) throws Exception {
        host.start(AudioService.class, AudioService.getPlayAction(), AudioService.EXTRA_TRACK_INDEX, trackIndex);
    }

    /** The broadcasts seen so far, each as "STATE_CHANGED Playing" / "ERROR message" / ... */
    private List<String> seen() {
        List<String> seen = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            // Keeps the text after the last dot, for example STATE_CHANGED.
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            // The first of these extras that is present is used; a broadcast with none of them
            // prints as "null".
            String value = intent.getStringExtra(AudioService.EXTRA_STATE);
            if (value == null) {
                value = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
            }
            if (value == null) {
                value = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
            }
            seen.add(action + " " + value);
        }
        host.broadcasts.clear();
        return seen;
    }

    @Test
    public void notificationOpensThePlaylistsScreenUntilStopped() throws Exception {
        service.setPlaylist(assetPlaylist());
        play(1);
        // Lets the player's preparation time pass, so playback starts and the notification is
        // posted.
        PlayerHost.pass(PlayerHost.PREPARE_MILLIS);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Main Set", shadowOf(notification).getContentTitle().toString());
        // The notification's content intent is read back as the intent it wraps.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio487218.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        host.start(AudioService.class, AudioService.getStopAction(), null, 0);
        // Stopping takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void assetThatCannotBeOpenedSendsErrorAfterStopped() throws Exception {
        // A single asset track whose file is not among the assets.
        service.setPlaylist(new Playlist.PlaylistBuilder("test", "test").addTracks(
                new String[] {"missing.mp3"}, new String[] {"Missing"}, new String[] {""},
                new String[] {"asset"}).build());
        play(0);
        // Stopped is sent before the error, and the error names the track title.
        assertEquals("[STATE_CHANGED Stopped, ERROR Unable to play Missing]", seen().toString());
        assertFalse(service.hasActiveTrack());
    }

    @Test
    public void remoteFilePlaysFromItsKeptCachedCopy() throws Exception {
        String tmpdir = System.getProperty("java.io.tmpdir");
        // The cache path is built under the JVM temporary directory, so it goes to the folder; the
        // old value is restored in finally.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        try {
            // Nothing listens on this address; ShadowMediaPlayer only records what it is given.
            String uri = "http://127.0.0.1:8765/files/remote1.mp3";
            Playlist playlist = new Playlist.PlaylistBuilder("test", "test").addTracks(
                    new String[] {uri}, new String[] {"Remote"}, new String[] {""},
                    new String[] {"remote"}).build();
            AudioCacheMap cacheMap = new AudioCacheMap(null);
            File cached = new File(cacheMap.createPath(uri));
            cached.getParentFile().mkdirs();
            Files.write(cached.toPath(), new byte[] {1, 2, 3});
            cacheMap.setPath(uri, cached.getPath());
            // The file exists, but the entry is still DOWNLOADING and not kept.
            cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
            // Placed where the service looks for the default cache map, and cleared in finally so
            // later tests do not see it.
            AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
            List<DataSource> opened = new ArrayList<>();
            // Every data source opened is recorded and reported with the same duration, so both
            // plays succeed.
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
                opened.add(dataSource);
                return new ShadowMediaPlayer.MediaInfo(PlayerHost.DURATION, 0);
            });
            service.setPlaylist(playlist);

            play(0);  // still downloading: played from the server
            cacheMap.setFlag(uri, true);
            // With the keep flag set, the same track is opened from the absolute path of the
            // cached file.
            play(0);
            assertEquals(Arrays.asList(DataSource.toDataSource(uri),
                    DataSource.toDataSource(cached.getAbsolutePath())), opened);
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }

    @Test
    public void playWithoutItsPlaylistLoadsItFirst() throws Exception {
        // Writes the playlist to FILENAME, the file that the waiting PLAY's load intent names.
        new Playlist.PlaylistLoader(assetPlaylist()).write(host.app, FILENAME);
        playWaiting(FILENAME);
        // The now-playing text is the title carried by the PLAY intent.
        assertEquals("Encore", service.getNowPlayingText());
        assertEquals(Audio487218.class.getName(), service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // A manager that fails (ERROR) or finds no saved file (PLAYLIST_NOT_LOADED) ends the
        // wait with an error.
        host.start(AudioService.class, AudioService.getStopAction(), null, 0);
        // Stops and drops the playlist, so each following PLAY has to wait again; seen() then
        // empties the record.
        service.setPlaylist(null);
        seen();
        playWaiting("");
        playWaiting("missing_playlist.json");
        // Both waits end with the same error, naming the title.
        assertEquals("[ERROR Unable to play Encore, ERROR Unable to play Encore]", seen().toString());
        service.setPlaylist(assetPlaylist());
        // After the failed waits the service is left stopped.
        assertTrue(service.isStopped());

        // A playlist that its manager expands reaches the waiting PLAY expanded.
        Playlist unexpanded = new Playlist.PlaylistBuilder(Audio487218.class.getName(), "").build();
        // A playlist with Audio487218's id and no tracks, given to each manager as its current
        // one.
        Audio487211_PlaylistManager.setCurrentPlaylist(unexpanded);
        Audio487218_PlaylistManager.setCurrentPlaylist(unexpanded);
        Audio495021_PlaylistManager.setCurrentPlaylist(unexpanded);
        for (String screen : new String[] {"Audio487211", "Audio487218", "Audio495021"}) {
            // Dropped each round, so every PLAY waits again, this time for this screen's manager.
            service.setPlaylist(null);
            playWaiting(null);
            // Each screen has its own action name and manager class, found by name; the extra keys
            // are shared.
            Intent expand = new Intent(PREFIX + screen + ".PlaylistManager.action.EXPAND", null,
                    host.app, Class.forName(PREFIX + screen + "_PlaylistManager"));
            expand.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio487218_track_files);
            expand.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487218_track_titles);
            expand.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487218_track_descriptions);
            expand.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487218_track_types);
            host.app.startService(expand);
            host.deliver();
            // After expansion the waiting PLAY has three tracks; the screen's name serves as the
            // failure message.
            assertEquals(screen, 2, service.getPlaylist().getCurrentIndex());
            assertEquals(3, service.getPlaylist().size());
        }
    }

    /**
     * The download-now PLAY, as Audio487218 builds it, for a playlist the service lacks; with no
     * filename it asks for no load.
     */
    private void playWaiting(String filename) throws Exception {
        Intent playIntent = new Intent(AudioService.getPlayAction(), null, host.app, AudioService.class);
        // The PLAY names only the playlist, the manager prefix and the title, so the tracks must
        // come from the manager.
        playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        playIntent.putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio487218.class.getName());
        playIntent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio487218_PlaylistManager.getActionPrefix());
        playIntent.putExtra(AudioService.EXTRA_TITLE, "Encore");
        if (filename != null) {
            // Each load intent gets a new request code from NotificationIds.next(), since a
            // PendingIntent that differs only in extras would otherwise match an earlier one.
            playIntent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app,
                    NotificationIds.next(), Audio487218_PlaylistManager.createLoadIntent(host.app, filename), 0));
        }
        host.app.startService(playIntent);
        // Runs the services the intents started and the main looper, so the wait has ended before
        // playWaiting returns.
        host.deliver();
    }
}
