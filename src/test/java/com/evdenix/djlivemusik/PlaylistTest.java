package com.evdenix.djlivemusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The rules the playlist managers and the player rest on: advance/previous per repeat and shuffle
 * mode, the JSON file, the expansion of remote .m3u/.pls playlists (over a loopback server).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static Playlist assets(int count, Playlist.RepeatMode repeatMode) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Name");
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, titles, new String[count], types).build();
    }

    /** Serves text at a path of a loopback server; returns the server's base URL. */
    private String serve(String path, final String text) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            byte[] body = text.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = assets(3, Playlist.RepeatMode.OFF);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(1, playlist.advance(Playlist.TriggerType.AUTOMATIC));
        assertEquals(2, playlist.advance(Playlist.TriggerType.MANUAL));
        assertEquals(-1, playlist.advance(Playlist.TriggerType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertEquals(-1, playlist.previous());
        assertTrue(playlist.isCurrent(0));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.advance(Playlist.TriggerType.AUTOMATIC));
        assertEquals(1, playlist.advance(Playlist.TriggerType.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.advance(Playlist.TriggerType.AUTOMATIC));
        assertEquals(2, playlist.previous());
        assertEquals("t2.mp3", playlist.getCurrentItem().uri);
    }

    @Test
    public void shuffleReordersForRealAndSequentialRestoresTheOrder() {
        Playlist playlist = assets(6, Playlist.RepeatMode.ALL_TRACKS);
        Playlist sequential = assets(6, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(4);
        AudioItem current = playlist.getCurrentItem();

        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(sequential));
        assertSame(current, playlist.getCurrentItem());
        assertEquals(playlist.indexOf(current), playlist.getCurrentIndex());

        // one round through the shuffled list plays every track once, then a new order is dealt
        playlist.setCurrentIndex(0);
        List<String> round = new ArrayList<>();
        round.add(playlist.getCurrentItem().uri);
        for (int i = 1; i < 6; i++) {
            assertEquals(i, playlist.advance(Playlist.TriggerType.AUTOMATIC));
            round.add(playlist.getCurrentItem().uri);
        }
        assertEquals(6, new HashSet<>(round).size());
        assertEquals(0, playlist.advance(Playlist.TriggerType.AUTOMATIC));
        List<String> next = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            next.add(playlist.getItem(i).uri);
        }
        assertNotEquals(round, next);

        playlist.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        assertTrue(playlist.hasSameOrder(sequential));
        assertEquals(playlist.indexOfUri(next.get(0)), playlist.getCurrentIndex());
    }

    @Test
    public void savedJsonReadsBackAsTheSamePlaylist() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("screen", "Radio");
        builder.assetPath = "Audio/folder";
        builder.genre = "House";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        Playlist playlist = builder.addTracks(
                new String[] {"a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live", "c.mp3"},
                new String[] {"A", "B", "Live", "C"}, new String[] {"da", "db", "dl", "dc"},
                new String[] {"asset", "remote", "stream", "asset"}).build();
        playlist.setCurrentIndex(2);

        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).write(app, "saved.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "saved.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.read(app);

        assertTrue(read.matches(playlist));
        assertFalse(read.isSameAs(playlist));
        assertTrue(read.hasSameOrder(playlist));
        assertEquals(2, read.getCurrentIndex());
        assertEquals("Audio/folder", read.folder);
        assertEquals("House", read.genre);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        AudioItem live = read.getItem(read.indexOfUri("http://127.0.0.1/live"));
        assertTrue(live.source.isStream());
        assertEquals("dl", live.description);

        try {
            new Playlist.PlaylistLoader().open(app, "absent.json");
            fail("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
        OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "garbled.json"));
        out.write("{\"timestamp\": ".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader garbled = new Playlist.PlaylistLoader();
        garbled.open(app, "garbled.json");
        assertTrue(garbled.isFailed());
    }

    @Test
    public void remoteM3uAndPlsPlaylistsExpandIntoTheirEntries() throws Exception {
        String base = serve("/list.m3u", "#EXTM3U\n#EXTINF:123,One\nfiles/one.mp3\n"
                + "#EXTINF:-1,Live\nhttp://127.0.0.1:1/live\n\nplain.ogg\n");
        serve("/list.pls", "[playlist]\nFile2=b.mp3\nTitle2=Two\nLength2=5\n"
                + "File1=http://127.0.0.1:1/radio\nTitle1=Radio\nLength1=-1\nNumberOfEntries=2\n");

        Playlist playlist = new Playlist.PlaylistBuilder("id", "Name").addTracks(
                new String[] {"a.mp3", base + "/list.m3u", base + "/list.pls?x=1"},
                new String[] {"A", "M3U", "PLS"}, new String[] {"da", "dm", "dp"},
                new String[] {"asset", "playlist", "playlist"}).build();

        String[] uris = {"a.mp3", base + "/files/one.mp3", "http://127.0.0.1:1/live",
                base + "/plain.ogg", "http://127.0.0.1:1/radio", base + "/b.mp3"};
        String[] titles = {"A", "One", "Live", "plain.ogg", "Radio", "Two"};
        AudioItem.Source[] sources = {AudioItem.Source.ASSET, AudioItem.Source.REMOTE,
                AudioItem.Source.STREAM, AudioItem.Source.REMOTE, AudioItem.Source.STREAM,
                AudioItem.Source.REMOTE};
        assertEquals(uris.length, playlist.size());
        for (int i = 0; i < uris.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(uris[i], item.uri);
            assertEquals(titles[i], item.title);
            assertEquals(sources[i], item.source);
        }
        assertEquals("dm", playlist.getItem(2).description);

        // a playlist that is not there fails the whole expansion
        assertNull(new Playlist.PlaylistBuilder("id", "Name").addTracks(
                new String[] {base + "/missing.m3u"}, new String[] {"M"}, new String[] {""},
                new String[] {"playlist"}).build());

        assertTrue(Playlist.isExpandable(app, R.array.Audio495021_track_types,
                                         R.array.Audio495021_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio487218_track_types,
                                          R.array.Audio487218_track_files));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        String base = serve("/", "");
        server.createContext("/slow.pls", exchange -> {
            asked.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Name");
        Thread expansion = new Thread(() -> builder.addTracks(new String[] {base + "/slow.pls"},
                new String[] {"S"}, new String[] {""}, new String[] {"playlist"}));
        expansion.start();
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        assertTrue(builder.isRunning());

        builder.cancel();
        expansion.join(5000);
        release.countDown();
        assertFalse(expansion.isAlive());
        assertTrue(builder.isCancelled());
        assertNull(builder.build());
    }

    @Test
    public void audioItemTravelsInAParcelAndKnowsItsSource() {
        AudioItem item = new AudioItem("http://127.0.0.1/b.mp3", "B", "d", "Artist", "Album", "2020",
                                       AudioItem.Source.REMOTE);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Album", copy.album);
        assertTrue(copy.isRemote() && copy.hasShareableUri() && !copy.source.isStream());
        AudioItem asset = new AudioItem("b.mp3", "B", null, null, null, null, AudioItem.Source.ASSET);
        assertFalse(asset.hasShareableUri() || asset.matches(item) || asset.matches(AudioItem.empty()));
    }
}
