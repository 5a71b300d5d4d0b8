/*
 * Runs StreamInfoTask and RemoteInfoTask directly against loopback servers and records every
 * callback into one list in call order. awaitCalls idles the main looper until the expected number
 * of entries is there and then asserts that exact count. serve() starts a small HttpServer kept in
 * own, and tests that stop it partway through set the field to null so that the @After method
 * skips it.
 */
package com.evdenix.djlivemusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The lookup tasks against servers on the loopback address: the stand-in media server, and small
 * servers of the test's own for answers the stand-in never gives.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Every callback appends here, so the entries keep the order of the calls.
     */
    private final List<Object> calls = new ArrayList<>();
    private MediaServer media;
    private HttpServer own;

    /**
     * Stops only the servers a test left in the fields; a null field is skipped.
     */
    @After
    public void stopServers() {
        if (media != null) {
            media.stop();
        }
        if (own != null) {
            own.stop(0);
        }
    }

    /**
     * Stats are stored as the object and errors as "url type", so one list tells both kinds apart.
     */
    private final StreamStatsFetcher.TrackCallback trackCallback = new StreamStatsFetcher.TrackCallback() {
        @Override
        public void onStreamStats(StreamStats stats) {
            calls.add(stats);
        }

        @Override
        public void onError(String url, int type) {
            calls.add(url + " " + type);
        }
    };

    /**
     * A success adds two entries, the item and the stats, so it counts as two calls; error and
     * cancel add one string each.
     */
    private final StreamInfoCallback streamInfoCallback = new StreamInfoCallback() {
        @Override
        public void onInfoReady(AudioItem item, StreamStats info) {
            calls.add(item);
            calls.add(info);
        }

        @Override
        public void onGetInfoError(AudioItem item, Exception error) {
            calls.add("error");
        }

        @Override
        public void onGetInfoCancelled(AudioItem item) {
            calls.add("cancelled");
        }
    };

    /** Runs the main looper until the task has called back count times. */
    private void awaitCalls(int count) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about 5 seconds; the final assert also fails when
        // more calls came than expected.
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(calls.toString(), count, calls.size());
    }

    /** A loopback server of the test's own that answers every request with html after delayMs. */
    private String serve(final String html, final long delayMs) throws Exception {
        // Port 0 gives a free port; own keeps only the latest server, so a test calls serve()
        // once.
        own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
        own.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    // The delay lets a test cancel before the answer is sent.
                    Thread.sleep(delayMs);
                    byte[] bytes = html.getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
                catch (Exception e) {
                    // the client went away
                }
                // Runs after the catch too, so a failed write still ends the exchange.
                exchange.close();
            }
        });
        own.start();
        // The handler sits on "/", so /live and every other path get the same page.
        return "http://localhost:" + own.getAddress().getPort() + "/live";
    }

    @Test
    public void trackCallbackGetsTheStatsOrWithoutAnswerTheUrlAndTypeThenNoStats() throws Exception {
        // (a server that answers without stats: TrackInfoScreensTest, through Audio487218's callback)
        String stream = serve("<body>3,1,7,32,2,128,Song</body>", 0);
        new StreamInfoTask(trackCallback).execute(stream);
        awaitCalls(1);
        assertEquals("Song", ((StreamStats) calls.get(0)).getTitle());

        calls.clear();
        // With the server stopped the same URL gets no answer; own is set to null so that
        // stopServers doesn't stop it again.
        own.stop(0);
        own = null;
        new StreamInfoTask(trackCallback).execute(stream);
        // No answer gives two calls, onError with the URL and type -2 and then onStreamStats with
        // StreamStats.empty(), and assertSame shows empty() is the same instance each time.
        awaitCalls(2);
        assertEquals(stream + " -2", calls.get(0));
        assertSame(StreamStats.empty(), calls.get(1));
    }

    @Test
    public void streamInfoCallbackGetsTheItemAndNoStatsForAGarbledLineButAnErrorWithoutAnswer()
            throws Exception {
        AudioItem item = new AudioItem("", "Radio", "", null, null, null, AudioItem.Source.STREAM);
        // "no,stats" is a body line that does not hold the seven stats fields.
        String stream = serve("<body>no,stats</body>", 0);
        new StreamInfoTask(streamInfoCallback, item).execute(stream);
        // A garbled line still counts as an answer, so onInfoReady comes with the item and
        // StreamStats.empty().
        awaitCalls(2);
        assertSame(item, calls.get(0));
        assertSame(StreamStats.empty(), calls.get(1));

        calls.clear();
        own.stop(0);
        own = null;
        // Without any answer this callback gets only onGetInfoError.
        new StreamInfoTask(streamInfoCallback, item).execute(stream);
        awaitCalls(1);
        assertEquals("error", calls.get(0));
    }

    @Test
    public void cancelStopsTheLookupWithoutAnAnswer() throws Exception {
        // The 300 ms delay holds the answer back until after the cancel.
        String stream = serve("<body>1,1,1,32,1,64,Late</body>", 300);
        StreamInfoTask task = new StreamInfoTask(streamInfoCallback, AudioItem.empty());
        task.execute(stream);
        // Cancelled right after execute, before the server can have answered.
        task.cancel(true);
        awaitCalls(1);
        // Sleeps past the 300 ms delay and idles again, so a late onInfoReady would show in the
        // list.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.<Object>asList("cancelled"), calls);
    }

    @Test
    public void remoteFileWithoutTagsGivesTheItemTitleAndAMissingOneAnError() throws Exception {
        // Port 0 keeps this server off 8765.
        media = new MediaServer(0, new File("stubs/media"), 5);
        AudioItem item = new AudioItem("", "Item title", "", null, null, null, AudioItem.Source.REMOTE);
        TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onInfoReady(AudioItem it, String description, String title, String artist,
                                    String album, String year) {
                calls.addAll(Arrays.asList(it, description, title, artist, album, year));
            }

            @Override
            public void onGetInfoError(AudioItem it, Exception error) {
                calls.add(error.getMessage());
            }

            @Override
            public void onGetInfoCancelled(AudioItem it) {
                calls.add("cancelled");
            }
        };
        // The body starts with no ID3 tag.
        serve("no tag here, not even a header", 0);
        new RemoteInfoTask(callback, item).execute("http://localhost:" + own.getAddress().getPort());
        awaitCalls(6);
        // With no tags, the task reports the item's own title and empty strings for description,
        // artist, album and year.
        assertEquals(Arrays.<Object>asList(item, "", "Item title", "", "", ""), calls);

        calls.clear();
        String base = "http://localhost:" + media.getPort() + "/files/";
        // findTrack finds no missing.mp3, so route answers 404, and the error message names the
        // status and the URL.
        new RemoteInfoTask(callback, item).execute(base + "missing.mp3");
        awaitCalls(1);
        assertEquals("HTTP 404 from " + base + "missing.mp3", calls.get(0));
    }
}
