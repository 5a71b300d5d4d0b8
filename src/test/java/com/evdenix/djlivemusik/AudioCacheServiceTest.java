/*
 * Runs AudioCacheService under Robolectric against an HttpServer on the loopback address. Its
 * handlers answer normally, in two halves, only after a stall, with an HTML type, or with 404. The
 * service is started with START and bound for its AudioCacheControl, then driven by start intents
 * and control calls. Robolectric does not run the helper services it starts, so deliver() takes
 * them from the application's started-service queue, runs them and idles the main looper. await
 * repeats that until a condition holds or fifteen seconds pass. A local broadcast receiver sorts
 * what the service reports into status strings, progress maxima and other intents, and two latches
 * let the test hold and release the server's answers.
 */
package com.evdenix.djlivemusik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's jobs, started by its intents and bound, against a loopback HTTP server. The
 * test plays the host: it runs the helper services the cache service starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, extra and broadcast names are these prefixes plus a suffix such as DOWNLOAD or
     * FROM_URI.
     */
    private static final String ACTION = "com.evdenix.djlivemusik.AudioCache.action.";
    private static final String EXTRA = "com.evdenix.djlivemusik.extra.";
    private static final String BROADCAST = "com.evdenix.djlivemusik.AudioCache.broadcast.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The served body, filled from a seeded Random in setUp so every run serves the same bytes.
     */
    private final byte[] song = new byte[100000];
    /**
     * Counted down once to let slow and stalled answers go on, and again in tearDown so no handler
     * is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down by the stall handler when its request arrives, so the test knows the download
     * has connected.
     */
    private final CountDownLatch stalled = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private final List<Integer> progressMax = new ArrayList<>();
    private HttpServer server;
    private String base;
    private String tmpdir;
    private FileDownloader downloader;
    private AudioCacheService service;
    private AudioCacheControl control;
    private int startId;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        tmpdir = System.getProperty("java.io.tmpdir");
        // The cache directory is placed under the JVM temporary directory, here the test's folder,
        // as the path check in the first download test shows.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        new java.util.Random(7).nextBytes(song);
        // Port 0 lets the system pick a free port; the real one is read back for base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool thread per exchange, so a handler blocked on release does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> answer(exchange, 200, "audio/mpeg", song, false));
        server.createContext("/slow.mp3", exchange -> answer(exchange, 200, "audio/mpeg", song, true));
        server.createContext("/stall.mp3", exchange -> {
            // Counts down before sending anything, so a download of this path has connected but
            // gets no headers until release or twenty seconds pass.
            stalled.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupted wait ends the exchange with no answer at all.
                return;
            }
            answer(exchange, 200, "audio/mpeg", song, false);
        });
        // A 200 with an HTML content type, which the download refuses with a message naming the
        // type.
        server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes(), false));
        server.createContext("/gone.mp3", exchange -> answer(exchange, 404, "text/plain", "no".getBytes(), false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATUS_CHANGE", "DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" }) {
            filter.addAction(BROADCAST + name);
        }
        filter.addAction("com.evdenix.djlivemusik.FileDownloader.broadcast.PROGRESS");
        // The default category lets broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        service = startService();
        // Registered after the service's receivers, so the service has handled each event first.
        manager.registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PROGRESS")) {
                    // Reads the download notification as it stands at each progress broadcast and
                    // keeps its maximum.
                    Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    progressMax.add(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                } else if (intent.getAction().endsWith("STATUS_CHANGE")) {
                    // Status changes are kept as "uri STATUS" strings, apart from the other
                    // broadcasts.
                    statuses.add(intent.getStringExtra(EXTRA + "FILE") + " " + intent.getStringExtra(EXTRA + "STATUS"));
                } else {
                    broadcasts.add(intent);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives the test; receivers left in it would take part in
        // the next test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
        if (null != downloader) {
            downloader.onDestroy();
        }
        // Frees any handler still waiting on release before the server stops; stop(0) does not
        // wait for exchanges to finish.
        release.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private void answer(HttpExchange exchange, int code, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // The length header is the full body, so the client knows the size even while only half
        // has arrived.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // For slow answers, half is 50000 of the 100000 bytes; the flush puts that half on the
            // wire before the wait.
            int half = slow ? body.length / 2 : body.length;
            out.write(body, 0, half);
            out.flush();
            if (slow) {
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Interrupted: the stream closes with only half the declared body sent.
                    return;
                }
                out.write(body, half, body.length - half);
            }
        }
    }

    /** A new cache service, started with START and bound; control is its binder's service. */
    private AudioCacheService startService() {
        Intent start = new Intent(ACTION + "START", null, app, AudioCacheService.class);
        // Each start gets a new id from startId, which every start in the class shares.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, ++startId);
        // The binder holds the service behind serviceRef; that object is the control interface the
        // tests use.
        control = (AudioCacheControl) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        return controller.get();
    }

    private void start(String action, String... extras) {
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        // Extras come as name and value pairs, so the count must be even.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        // Calls the held instance directly, so the work runs on this thread up to whatever the
        // service hands off.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** The host's part: runs the services the app has started, then the main looper. */
    private void deliver() {
        Intent intent;
        // Drains the queue, including services started while earlier ones ran.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // One FileDownloader is kept for the whole test, so a later cancel reaches the
                // downloader that runs the download; tearDown destroys it.
                if (null == downloader) {
                    downloader = Robolectric.buildService(FileDownloader.class).create().get();
                }
                downloader.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // The loader's intent is handled at once on this thread.
                Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
            } else {
                // Saver and updater, started as foreground services: each start must put the
                // service in the foreground; the work runs on the service's own thread.
                Class<? extends IntentService> type = name.equals(AudioCacheSaver.class.getName()) ? AudioCacheSaver.class : AudioCacheUpdater.class;
                // Any name other than the saver's is run as the updater.
                IntentService helper = Robolectric.buildIntentService(type, intent).create().get();
                // For an IntentService this queues the intent for its worker thread, so the save
                // or update may finish after deliver returns.
                helper.onStartCommand(intent, 0, ++startId);
                assertEquals(R.id.audio_cache_save_notification, shadowOf(helper).getLastForegroundNotificationId());
            }
        }
        // Posts from helper threads and the service's broadcasts are handled here, on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before anything is delivered, so one that already holds returns
        // at once.
        while (!done.getAsBoolean()) {
            // Fails with "timed out" once fifteen seconds have passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            deliver();
            Thread.sleep(5);
        }
    }

    private Intent awaitBroadcast(String name) throws InterruptedException {
        await(() -> broadcasts.stream().anyMatch(b -> b.getAction().equals(BROADCAST + name)));
        // Takes the first broadcast of that action, then clears the whole list, other actions
        // included, so the next wait looks only at new ones.
        Intent found = broadcasts.stream().filter(b -> b.getAction().equals(BROADCAST + name)).findFirst().get();
        broadcasts.clear();
        return found;
    }

    private void download(String name) throws InterruptedException {
        start("DOWNLOAD", "FROM_URI", base + name);
        awaitBroadcast("DOWNLOADED");
    }

    @Test
    public void downloadStoresTheFileAndFiresTheAutoplayIntent() throws Exception {
        String uri = base + "song.mp3";
        Intent intent = new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        // An immutable broadcast with the action test.PLAY, the intent the service is to fire once
        // the file is there.
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, ++startId);
        // Two broadcasts: DOWNLOADING, then DOWNLOADED.
        await(() -> broadcasts.size() >= 2);

        String path = control.getFilePath(uri);
        // The file lies in audio_cache under the temporary folder and holds exactly the served
        // bytes.
        assertEquals(folder.getRoot() + "/audio_cache", new File(path).getParent());
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        // The keep flag set on completion is told with the status the entry has then.
        assertEquals(Arrays.asList(uri + " QUEUED", uri + " DOWNLOADING", uri + " DOWNLOADING", uri + " DOWNLOADED"), statuses);
        for (int i = 0; i < 2; i++) {
            assertEquals(BROADCAST + (i == 0 ? "DOWNLOADING" : "DOWNLOADED"), broadcasts.get(i).getAction());
            assertEquals(uri, broadcasts.get(i).getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(path, broadcasts.get(i).getStringExtra(EXTRA + "TO_PATH"));
        }
        // The server sent a Content-Length, so the notification's maximum is already the full
        // 100000 at the first progress broadcast.
        assertEquals(song.length, (int) progressMax.get(0));
        // The autoplay intent was the application's first broadcast.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(control.getItem(uri).keep);
        // The item's stored path maps back to the same file.
        assertEquals(path, service.getCachedFilePath(control.getItem(uri).path));

        broadcasts.clear();
        start("DOWNLOAD", "FROM_URI", uri);
        // A file already in the cache starts no downloader; the service answers with
        // ALREADY_IN_CACHE and leaves the foreground.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(path, awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedOrFailedDownloadsEndInErrorWithoutAFile() throws Exception {
        // Bound to a free port and closed at once, so nothing listens there and the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // Pairs of a URI and a piece that the error message must contain.
        String[] cases = { base + "page.mp3", "text/html", base + "gone.mp3", "404",
                "http://127.0.0.1:" + closed.getLocalPort() + "/song.mp3", "refused" };
        for (int i = 0; i < cases.length; i += 2) {
            String uri = cases[i];
            start("DOWNLOAD", "FROM_URI", uri);
            // Read right after the start, so this is the path the download was to use; neither it
            // nor its .part file may be left.
            String path = control.getFilePath(uri);
            String message = awaitBroadcast("ERROR").getStringExtra(EXTRA + "FILE");
            assertTrue(message, message.contains(cases[i + 1]));
            assertEquals(CacheItem.Status.ERROR, control.getItem(uri).status);
            assertFalse(new File(path).exists());
            assertFalse(new File(path + ".part").exists());
        }
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesThePartialFile() throws Exception {
        // A server that stalls before its answer holds the download until the cancel cuts the
        // connection.
        String stalledUri = base + "stall.mp3";
        start("DOWNLOAD", "FROM_URI", stalledUri);
        String stalledPath = control.getFilePath(stalledUri);
        // Waits until the request has reached the server, which then holds its answer.
        await(() -> stalled.getCount() == 0);
        long cancelTime = System.currentTimeMillis();
        control.cancelDownload(stalledUri);
        await(() -> control.getItem(stalledUri).status == CacheItem.Status.CANCELLED);
        // The cancel has to end the download within five seconds, although the server would hold
        // it for up to twenty.
        assertTrue(System.currentTimeMillis() - cancelTime < 5000);
        assertFalse(new File(stalledPath).exists());

        String uri = base + "slow.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        String path = control.getFilePath(uri);
        // Waits until the first half has been written to the partial file; the rest only comes
        // after release.
        await(() -> new File(path + ".part").length() > 0);
        control.cancelDownload(uri);
        // Delivers the cancel before release, so the second half arrives after the download was
        // cancelled; it must still end CANCELLED with no file.
        deliver();
        release.countDown();
        await(() -> control.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(path + ".part").exists());
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "song.mp3";
        download("song.mp3");
        String path = control.getFilePath(uri);
        start("DELETE", "FROM_URI", uri);
        Intent deleted = awaitBroadcast("DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // Delete also clears the keep flag.
        assertFalse(control.getItem(uri).keep);
    }

    @Test
    public void savedCacheIsRestoredByAFreshService() throws Exception {
        String uri = base + "song.mp3";
        // The cache is chosen before the download, so the entry belongs to saved.dat.
        control.selectCache("saved.dat");
        download("song.mp3");
        String path = control.getFilePath(uri);
        start("SAVE_CACHE", "FILENAME", "saved.dat");
        // The first save is written here, before the change to b below.
        saveNow();
        // a change made after the file was written, before the service hears that it was
        Thread.sleep(5);
        control.setItemStatus("b", CacheItem.Status.PAUSED);
        Thread.sleep(5);
        awaitBroadcast("SAVED");
        // Destroying the service asks for one more save, run at once; that save has to carry b's
        // PAUSED status.
        service.onDestroy();
        saveNow();
        // Drops the map held under that name, so the fresh service has to load it from the file,
        // as the LOADED wait shows.
        AudioCacheService.putCacheMap("saved.dat", null);

        service = startService();
        control.selectCache("saved.dat");
        awaitBroadcast("LOADED");
        CacheItem item = control.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.keep);
        assertEquals(path, control.getFilePath(uri));
        // b's status shows that the save on destroy included the late change.
        assertEquals(CacheItem.Status.PAUSED, control.getItem("b").status);
    }

    /** Runs the save the cache service has asked for on this thread; its result waits in the main looper. */
    private void saveNow() {
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        // Builds a saver and runs onHandleIntent on this thread, skipping its worker thread.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
    }

    @Test
    public void loadMergesAnotherCacheFileAndDeletesIt() throws Exception {
        // A first service writes a cache file that holds only a.
        control.selectCache("other.dat");
        control.setItemStatus("a", CacheItem.Status.STOPPED);
        start("SAVE_CACHE", "FILENAME", "other.dat");
        awaitBroadcast("SAVED");
        service.onDestroy();
        AudioCacheService.putCacheMap("other.dat", null);

        service = startService();
        control.selectCache("main.dat");
        control.setItemStatus("b", CacheItem.Status.PAUSED);
        // Loads other.dat into the current map: a arrives and b stays.
        control.load("other.dat");
        assertEquals("other.dat", awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.STOPPED, control.getItem("a").status);
        assertEquals(CacheItem.Status.PAUSED, control.getItem("b").status);
        // The merged file is removed afterwards; await keeps delivering until it is gone.
        await(() -> !app.getFileStreamPath("other.dat").exists());

        // The first load of a missing file starts a loader, which deliver runs. After that, a
        // second load of it and a load of the removed other.dat start no service.
        control.load("missing.dat");
        deliver();
        control.load("missing.dat");
        control.load("other.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        String uri = base + "slow.mp3";
        control.selectCache("first.dat");
        start("DOWNLOAD", "FROM_URI", uri);
        String path = control.getFilePath(uri);
        await(() -> new File(path + ".part").exists());
        // The cache is switched while the first half sits in the partial file.
        control.selectCache("second.dat");
        deliver();
        release.countDown();
        assertEquals(path, awaitBroadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The finished download is reported with its path yet is absent from second.dat's map; it
        // was recorded in first.dat's file, which is read directly below.
        assertFalse(control.isInCache(uri));
        AudioCacheMap first = AudioCacheLoader.read(app, "first.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(uri));
        assertTrue(first.getItem(uri).keep);
        assertEquals(path, first.getPath(uri));
        assertTrue(new File(path).exists());

        // one that fails after a switch ends as well: the service leaves the foreground, and the
        // next request for it downloads again
        String gone = base + "gone.mp3";
        start("DOWNLOAD", "FROM_URI", gone);
        control.selectCache("first.dat");
        // The 404 ends after a switch back to first.dat, and the service still leaves the
        // foreground.
        await(() -> shadowOf(service).isForegroundStopped());
        start("DOWNLOAD", "FROM_URI", gone);
        // The next request queues the failed entry afresh instead of reporting its old error.
        assertEquals(CacheItem.Status.QUEUED, control.getItem(gone).status);
    }
}
