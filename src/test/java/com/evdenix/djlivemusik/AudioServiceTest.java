package com.evdenix.djlivemusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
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
 * AudioService driven by its intents, with Audio487218's asset tracks: the state machine, the end
 * of a track, sources that cannot be played, and a PLAY that waits for its playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.evdenix.djlivemusik.";
    private static final String FILENAME = "Audio487218_playlist.json";

    private PlayerHost host;
    private AudioService service;

    @Before
    public void setUp() {
        host = new PlayerHost();
        service = host.player();
        host.record(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    }

    private Playlist assetPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.assetPath = "Audio487218/playlist_919558_810505_487218";
        builder = builder.loadResources(host.app, R.array.Audio487218_track_files,
                R.array.Audio487218_track_titles, R.array.Audio487218_track_descriptions,
                R.array.Audio487218_track_types);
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
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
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
    public void playPauseResumeStop() throws Exception {
        service.setPlaylist(assetPlaylist());
        play(1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals(-1, service.getDuration());
        PlayerHost.pass(PlayerHost.PREPARE_MILLIS);
        assertEquals("[STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Main Set, STATE_CHANGED Playing]",
                seen().toString());
        assertEquals(PlayerHost.DURATION, service.getDuration());
        assertEquals("Main Set", service.getNowPlayingText());
        // In the foreground meanwhile; its notification opens the playlist's screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Main Set", shadowOf(notification).getContentTitle().toString());
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio487218.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        PlayerHost.pass(5000);
        host.start(AudioService.class, AudioService.getPauseAction(), null, 0);
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 5000);
        PlayerHost.pass(5000);
        assertEquals(pausedAt, service.getCurrentPosition());
        assertTrue(service.isPaused());

        // PLAY of the paused track resumes it where it was.
        play(1);
        assertTrue(service.isPlaying());
        assertTrue(PlayerHost.near(pausedAt, service.getCurrentPosition()));
        service.seekTo(60000);
        PlayerHost.idle();
        assertTrue(PlayerHost.near(60000, service.getCurrentPosition()));

        host.start(AudioService.class, AudioService.getStopAction(), null, 0);
        assertEquals("[STATE_CHANGED Paused, STATE_CHANGED Playing, STATE_CHANGED Stopped]", seen().toString());
        assertFalse(service.hasActiveTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playbackState);
    }

    @Test
    public void endOfTrackPlaysTheNextOneOrStops() throws Exception {
        Playlist playlist = assetPlaylist();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        play(2);
        PlayerHost.pass(PlayerHost.PREPARE_MILLIS + PlayerHost.DURATION);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Opening Set", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        PlayerHost.pass(PlayerHost.PREPARE_MILLIS + PlayerHost.DURATION);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void prevAndNextMoveTheActiveTrackOrOnlyTheSelection() throws Exception {
        Playlist playlist = assetPlaylist();
        service.setPlaylist(playlist);
        play(0);
        host.start(AudioService.class, AudioService.getNextAction(), null, 0);
        assertTrue(service.isPreparing());
        assertEquals("Main Set", service.getNowPlayingText());
        host.start(AudioService.class, AudioService.getStopAction(), null, 0);
        host.start(AudioService.class, AudioService.getPrevAction(), null, 0);
        assertTrue(service.isStopped());
        assertEquals(0, playlist.getCurrentIndex());
        // Before the first track with repeat off there is nowhere to go.
        host.start(AudioService.class, AudioService.getPrevAction(), null, 0);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void sourceThatCannotBePlayedSendsErrorAfterStopped() throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder("test", "test").addTracks(
                new String[] {"missing.mp3", "http://127.0.0.1:1/broken.mp3"},
                new String[] {"Missing", "Broken"}, new String[] {"", ""},
                new String[] {"asset", "remote"}).build();
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(PlayerHost.DURATION, 0);
        broken.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> broken);
        service.setPlaylist(playlist);

        play(0);  // the asset cannot be opened
        play(1);  // the decoder fails a second in
        PlayerHost.pass(PlayerHost.PREPARE_MILLIS + 1000);
        assertEquals("[STATE_CHANGED Stopped, ERROR Unable to play Missing, "
                + "STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Broken, STATE_CHANGED Playing, "
                + "STATE_CHANGED Stopped, ERROR Unable to play Broken]", seen().toString());
        assertFalse(service.hasActiveTrack());
    }

    @Test
    public void remoteFilePlaysFromItsKeptCachedCopy() throws Exception {
        String uri = "http://127.0.0.1:8765/files/remote1.mp3";
        Playlist playlist = new Playlist.PlaylistBuilder("test", "test").addTracks(
                new String[] {uri}, new String[] {"Remote"}, new String[] {""},
                new String[] {"remote"}).build();
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        File cached = new File(cacheMap.createPath(uri));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        cacheMap.setPath(uri, cached.getPath());
        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        List<DataSource> opened = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            opened.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(PlayerHost.DURATION, 0);
        });
        service.setPlaylist(playlist);

        play(0);  // still downloading: played from the server
        cacheMap.setFlag(uri, true);
        play(0);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        assertEquals(Arrays.asList(DataSource.toDataSource(uri), DataSource.toDataSource(cached.getAbsolutePath())),
                opened);
    }

    @Test
    public void playWithoutItsPlaylistLoadsItFirst() throws Exception {
        new Playlist.PlaylistLoader(assetPlaylist()).write(host.app, FILENAME);
        playWaiting(FILENAME);
        assertEquals("Encore", service.getNowPlayingText());
        assertEquals(Audio487218.class.getName(), service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // A manager that cannot load the playlist ends the wait with an error.
        host.start(AudioService.class, AudioService.getStopAction(), null, 0);
        service.setPlaylist(null);
        seen();
        playWaiting("");
        assertEquals("[ERROR Unable to play Encore]", seen().toString());
        service.setPlaylist(assetPlaylist());
        assertTrue(service.isStopped());
    }

    /** The download-now PLAY, as Audio487218 builds it, for a playlist the service lacks. */
    private void playWaiting(String filename) throws Exception {
        Intent playIntent = new Intent(AudioService.getPlayAction(), null, host.app, AudioService.class);
        playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        playIntent.putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio487218.class.getName());
        playIntent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio487218_PlaylistManager.getActionPrefix());
        playIntent.putExtra(AudioService.EXTRA_TITLE, "Encore");
        playIntent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app,
                NotificationIds.next(), Audio487218_PlaylistManager.createLoadIntent(host.app, filename), 0));
        host.app.startService(playIntent);
        host.deliver();
    }
}
