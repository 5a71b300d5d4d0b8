/*
 * Checks the playlist model on Robolectric through its public calls: tracks built by assets() or
 * PlaylistBuilder.addTracks, navigation with advance and previous under each repeat and playlist
 * mode, the JSON file written and read by PlaylistLoader, and the expansion of .m3u/.pls entries
 * fetched over HTTP. serve() starts one loopback server per test on first use and adds a context
 * for each path, so all served paths share one port, and tearDown stops it. savedOrder() is the
 * only way these tests see the shuffled play order: it writes the playlist to a file and reads
 * back its order array.
 */
package com.evdenix.djlivemusik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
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
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The rules the playlist managers and the player rest on: advance/previous per repeat and shuffle
 * mode, the JSON file, the expansion of remote .m3u/.pls playlists (over a loopback server).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric's application; PlaylistLoader writes and reads its files under getFilesDir(),
     * and isExpandable reads resources through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until a test first calls serve(); tests that never serve leave it null, hence the
     * check in tearDown.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of zero closes the socket at once, so no server outlives its test.
            server.stop(0);
        }
    }

    /**
     * Row i gets uri "t<i>.mp3" and title "Track <i>", with null descriptions; for example, count
     * 3 gives t0.mp3, t1.mp3 and t2.mp3, so a row index can be turned back into its uri, as the
     * last check of the first test does.
     */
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
            // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        // Answers with the text as UTF-8 and a length equal to its byte count; a later call with
        // another path adds a context to the same server.
        server.createContext(path, exchange -> {
            byte[] body = text.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Callers append their own paths, so a playlist entry such as base + "/list.m3u" reaches
        // the matching context.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The play order the playlist's JSON file keeps (the order shuffle() dealt). */
    private int[] savedOrder(Playlist playlist) throws Exception {
        // Overwrites order.json on each call; the read below assumes write() places the file under
        // getFilesDir().
        new Playlist.PlaylistLoader(playlist).write(app, "order.json");
        byte[] bytes = Files.readAllBytes(new File(app.getFilesDir(), "order.json").toPath());
        JSONArray order = new JSONObject(new String(bytes, "UTF-8")).getJSONObject("playlist")
                .getJSONArray("order");
        int[] positions = new int[order.length()];
        for (int n = 0; n < positions.length; n++) {
            positions[n] = order.getInt(n);
        }
        return positions;
    }

    /**
     * Trace for SEQUENTIAL: from index -1, three manual advances give 0, 1 and 2. With OFF, an
     * automatic advance at the end gives -1, and previous walks back 1, 0, then -1. With
     * ONE_TRACK, an automatic advance from 0 replays 0, while a manual one moves to 1. With
     * ALL_TRACKS, 1 goes to 2 and then wraps to 0, and previous wraps back to 2. SHUFFLE must give
     * the same pattern over its dealt order.
     */
    @Test
    public void advanceAndPreviousFollowTheRepeatModeInBothModes() throws Exception {
        for (Playlist.PlaylistMode mode : Playlist.PlaylistMode.values()) {
            // SHUFFLE without a dealt order (as a screen switches a SEQUENTIAL one): advance deals it
            Playlist playlist = assets(3, Playlist.RepeatMode.OFF);
            playlist.playlistMode = mode;
            // Nothing is current, so the first advance yields the first track of the play order.
            playlist.setCurrentIndex(-1);
            int[] played = new int[3];
            for (int n = 0; n < 3; n++) {
                played[n] = playlist.advance(Playlist.TriggerType.MANUAL);
            }
            // Read after the advances, because in SHUFFLE mode the first advance is what deals the
            // order.
            assertArrayEquals(mode == Playlist.PlaylistMode.SHUFFLE ? savedOrder(playlist)
                                                                    : new int[] {0, 1, 2}, played);
            assertEquals(-1, playlist.advance(Playlist.TriggerType.AUTOMATIC));
            // The -1 result leaves the last track current rather than clearing it.
            assertTrue(playlist.isCurrent(played[2]));
            assertEquals(played[1], playlist.previous());
            assertEquals(played[0], playlist.previous());
            assertEquals(-1, playlist.previous());

            playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
            // Current is played[0] after the two previous calls, so an automatic advance under
            // ONE_TRACK replays it.
            assertEquals(played[0], playlist.advance(Playlist.TriggerType.AUTOMATIC));
            assertEquals(played[1], playlist.advance(Playlist.TriggerType.MANUAL));

            playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            assertEquals(played[2], playlist.advance(Playlist.TriggerType.AUTOMATIC));
            assertEquals(played[0], playlist.advance(Playlist.TriggerType.AUTOMATIC));
            // Previous from the first track wraps to the last one under ALL_TRACKS.
            assertEquals(played[2], playlist.previous());
            assertEquals("t" + played[2] + ".mp3", playlist.getCurrentItem().uri);
        }
    }

    /**
     * With turn being the position of track 4 in the dealt order, advance n must give dealt[(turn
     * + n) % 6]; for example, with turn 2, n = 4 gives dealt[0] (the wrap) and n = 12 gives
     * dealt[2], which is track 4 again.
     */
    @Test
    public void shuffleDealsAPlayOrderThatAdvanceFollowsWithoutMovingTheRows() throws Exception {
        Playlist playlist = assets(6, Playlist.RepeatMode.ALL_TRACKS);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // Current row 4 must survive shuffle(): rows keep their places and only the play order is
        // dealt.
        playlist.setCurrentIndex(4);
        playlist.shuffle();
        assertEquals(4, playlist.getCurrentIndex());
        assertEquals("t4.mp3", playlist.getItem(4).uri);

        int[] dealt = savedOrder(playlist);
        Set<Integer> tracks = new HashSet<>();
        int turn = -1;
        for (int n = 0; n < dealt.length; n++) {
            tracks.add(dealt[n]);
            turn = (dealt[n] == 4) ? n : turn;
        }
        // Six distinct positions show that every track is dealt.
        assertEquals(6, tracks.size());
        // every track once, then the same order again (no reshuffle on the wrap)
        for (int n = 1; n <= 12; n++) {
            assertEquals(dealt[(turn + n) % 6], playlist.advance(Playlist.TriggerType.MANUAL));
        }
    }

    /**
     * Four tracks, one of each source type, with the stream row current; after a shuffle the round
     * trip must keep the tracks, order, current index, folder, genre, repeat mode and per-item
     * source and description.
     */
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
        playlist.shuffle();

        // Taken before the write, so the stored timestamp must lie between this and the time after
        // reading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).write(app, "saved.json");
        // Reading takes two steps: open() loads the file and its timestamp, then read() builds the
        // playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "saved.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.read(app);

        assertTrue(read.matches(playlist));
        // The test expects the copy to match the original while isSameAs still tells them apart.
        assertFalse(read.isSameAs(playlist));
        assertTrue(read.hasSameOrder(playlist));
        assertEquals(2, read.getCurrentIndex());
        assertEquals("Audio/folder", read.folder);
        assertEquals("House", read.genre);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        AudioItem live = read.getItem(read.indexOfUri("http://127.0.0.1/live"));
        assertTrue(live.source.isStream());
        assertEquals("dl", live.description);

        // An absent file throws from open(), whereas unreadable JSON (below) opens without
        // throwing and is reported by isFailed().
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

    /**
     * M3U: #EXTINF supplies titles, a length of -1 marks a stream, blank lines are skipped, a bare
     * entry takes its file name as title, and relative paths resolve against the list's URL. PLS:
     * entries follow their numbers, not their line order, so File1 comes before File2, and the
     * ?x=1 query is dropped when b.mp3 resolves.
     */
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
        // Row 2 came from the M3U entry, so it carries that entry's description "dm".
        assertEquals("dm", playlist.getItem(2).description);

        // a playlist that is not there fails the whole expansion
        assertNull(new Playlist.PlaylistBuilder("id", "Name").addTracks(
                new String[] {base + "/missing.m3u"}, new String[] {"M"}, new String[] {""},
                new String[] {"playlist"}).build());

        // isExpandable checks a screen's types and files arrays; only Audio495021's arrays are
        // expected to need expansion.
        assertTrue(Playlist.isExpandable(app, R.array.Audio495021_track_types,
                                         R.array.Audio495021_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio487218_track_types,
                                          R.array.Audio487218_track_files));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Serving "/" starts the server and gives the base URL; the more specific /slow.pls
        // context below takes that path.
        String base = serve("/", "");
        server.createContext("/slow.pls", exchange -> {
            asked.countDown();
            try {
                // Holds the response open for up to 20 seconds, so the expansion is still fetching
                // when cancel() is called.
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
        // Waits until the request has reached the server, so cancel() hits a running fetch; the
        // time bound keeps a failure from hanging.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        assertTrue(builder.isRunning());

        builder.cancel();
        // A bounded join turns a fetch that ignores cancel() into a failed isAlive check instead
        // of a hang.
        expansion.join(5000);
        // Released only after the join, so the thread must have stopped through cancel() and not
        // because the response arrived.
        release.countDown();
        assertFalse(expansion.isAlive());
        assertTrue(builder.isCancelled());
        assertNull(builder.build());
    }

    @Test
    public void audioItemTravelsInAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/b.mp3", "B", "d", "Artist", "Album", "2020",
                                       AudioItem.Source.REMOTE);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so that reading starts at the written item.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSame(item, copy));
    }
}
