/*
 * Drives Audio487218 and Audio495021 through Robolectric. Each test starts a screen and picks the
 * "Track info" item of a row's context menu with a RoboMenuItem whose id is the row. It then idles
 * the main looper until an AlertDialog shows and reads that dialog's sections. A section reads as
 * null when its TextView is not visible, so tests check which tag fields are dropped as well as
 * their text. Tests that need a saved playlist write it for both screens before starting them, and
 * tests that need a network start MediaServer on its fixed port or an HttpServer on a free
 * loopback port and stop it in finally; the controller field always holds the screen started last,
 * so every recreate() turns that screen.
 */
package com.evdenix.djlivemusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * "Track info" from a row's context menu on Audio487218 (asset files) and Audio495021 (a remote
 * file and a live stream on the stand-in media server): the lookup runs and its dialog shows.
 * The screens' managed dialogs are the framework's own, as on a device (DeviceDialogs).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowManagedDialogs.class, ShadowManagedDialogs.Compat.class})
public class TrackInfoScreensTest {

    /** Context menu group of "Track info" in both screens. */
    private static final int MENU_GROUP_INFO = 6;

    // JUnit builds a new test instance for each test method, so each test gets its own PlayerHost.
    private final PlayerHost host = new PlayerHost();
    // Overwritten by every start(), so recreate() through it always turns the screen started last.
    private ActivityController<? extends Activity> controller;

    /** Starts a screen with PlayerHost playing the host's part. */
    private <T extends Activity> T start(Class<T> screen) {
        // Runs before buildActivity, so whatever it sets up is in place before the screen's
        // onCreate.
        host.player();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), screen.getName());
        // setup() takes the screen through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(screen, intent).setup();
        // Runs the work the screen posted to the main looper while starting, so it has happened
        // before a row is picked.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.cast(controller.get());
    }

    /** Picks "Track info" for row index. */
    private static void select(Activity activity, int index) {
        // The item id carries the row index, and the group id marks the item as "Track info".
        RoboMenuItem menuItem = new RoboMenuItem(index);
        menuItem.setGroupId(MENU_GROUP_INFO);
        // Clearing the shadow's record first means getLatestDialog can only return a dialog this
        // selection opened, not one left over from an earlier row or test.
        ShadowDialog.reset();
        activity.onContextItemSelected(menuItem);
    }

    /** Picks "Track info" for row index and waits for the info dialog. */
    private static Dialog trackInfo(Activity activity, int index) throws InterruptedException {
        select(activity, index);
        return shownInfo();
    }

    /** Waits for the info dialog. */
    private static Dialog shownInfo() throws InterruptedException {
        Dialog dialog = null;
        // Polls every 10 ms for at most 500 rounds, about 5 seconds, and stops at the first
        // AlertDialog; a dialog of another class shown while the lookup runs keeps it polling.
        for (int i = 0; i < 500 && !(dialog instanceof AlertDialog); i++) {
            // The sleep gives the lookup's background thread time to work, and idle() then runs
            // what it posted back to the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        // Fails after about 5 seconds when the latest dialog is still null or of another class.
        assertTrue("no track info dialog", dialog instanceof AlertDialog);
        return dialog;
    }

    /** The text of a section, or null when the section is hidden. */
    private static String section(Dialog dialog, int id) {
        // Every id passed must be a TextView in the dialog; an id the dialog lacks gives null here
        // and a NullPointerException on the next line.
        TextView view = (TextView) dialog.findViewById(id);
        // GONE and INVISIBLE both count as hidden and give null.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void assetTracksShowTheirTagsOrOnlyTitleAndDescriptionAlsoAfterARotation() throws Exception {
        // Row 0 is an asset file with tags and row 2 one without; both rows' title and description
        // come from the screen's string arrays.
        Audio487218 screen = start(Audio487218.class);
        String[] titles = screen.getResources().getStringArray(R.array.Audio487218_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio487218_track_descriptions);

        Dialog dialog = trackInfo(screen, 0);
        assertEquals(titles[0], section(dialog, R.id.title_text));
        assertEquals("Evdenix Live", section(dialog, R.id.artist_text));
        assertEquals("Live Sets Vol. 1", section(dialog, R.id.album_text));
        assertEquals("2018", section(dialog, R.id.year_text));
        assertNull(section(dialog, R.id.shoutcast_text));
        assertEquals(descriptions[0], section(dialog, R.id.description_text));
        // An asset lookup leaves the screen's metadataTask field null.
        assertNull(screen.metadataTask);

        // a rotation: the screen is recreated from its saved state and shows the dialog again
        ShadowDialog.reset();
        // ShadowDialog was just reset and no row is picked again, so any dialog found after this
        // must come from the screen's saved state.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Read once without polling, so the restored dialog must already be showing after a single
        // idle.
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(titles[0], section(dialog, R.id.title_text));
        assertEquals("2018", section(dialog, R.id.year_text));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // After recreate the old activity is gone, so the next pick goes to controller.get(), the
        // new instance.
        dialog = trackInfo(controller.get(), 2);
        assertEquals(titles[2], section(dialog, R.id.title_text));
        assertNull(section(dialog, R.id.artist_text));
        assertNull(section(dialog, R.id.album_text));
        assertNull(section(dialog, R.id.year_text));
        assertEquals(descriptions[2], section(dialog, R.id.description_text));
    }

    /**
     * Audio487218 and Audio495021 on a saved playlist of theirs: a file the app no longer ships,
     * then Audio487218's first track.
     */
    private Activity[] screensOnASavedPlaylist() throws Exception {
        // The saved playlist has two asset tracks but only one description, which the test below
        // expects on "gone.mp3".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null, null);
        builder.assetPath = "Audio487218/playlist_919558_810505_487218";
        Playlist saved = builder.addTracks(new String[] {"gone.mp3", "opening_set.mp3"},
                new String[] {"Gone", "Opening Set"}, new String[] {"Removed in an update."},
                new String[] {"asset", "asset"}).build();
        // The same playlist is saved under each screen's own file name before either screen
        // starts.
        new Playlist.PlaylistLoader(saved).write(host.app, "Audio487218_playlist.json");
        new Playlist.PlaylistLoader(saved).write(host.app, "Audio495021_playlist.json");
        // Audio495021 is started last, so controller holds it, and index 1 of the result is the
        // screen a later recreate() turns.
        Activity[] screens = {start(Audio487218.class), start(Audio495021.class)};
        // Audio495021 loads its saved file itself; Audio487218 when its notification asks for it
        host.app.startService(Audio487218_PlaylistManager.createLoadIntent(host.app, "Audio487218_playlist.json"));
        host.deliver();
        return screens;
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsOnlyTitleAndDescription() throws Exception {
        // Row 0 of each screen is "gone.mp3", which the assets lack, so only the playlist's title
        // and description show and the tag sections stay hidden.
        for (Activity screen : screensOnASavedPlaylist()) {
            Dialog dialog = trackInfo(screen, 0);
            assertEquals("Gone", section(dialog, R.id.title_text));
            assertNull(section(dialog, R.id.artist_text));
            assertNull(section(dialog, R.id.year_text));
            assertEquals("Removed in an update.", section(dialog, R.id.description_text));
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        for (Activity screen : screensOnASavedPlaylist()) {
            // the background threads are busy, so the lookup waits when the user backs out
            List<Runnable> busy = new ArrayList<>();
            // Background tasks are queued in busy instead of being run, so the lookup cannot
            // finish before the cancel; the list is new for each screen.
            ShadowPausedAsyncTask.overrideExecutor(busy::add);
            select(screen, 1);
            // Right after the pick, with the lookup held back, the latest dialog is the progress
            // dialog.
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // The held lookup runs only after the cancel, and its result must open no info dialog.
            for (Runnable lookup : busy) {
                lookup.run();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The pick queued exactly one task.
            assertEquals(1, busy.size());
            assertFalse(progress.isShowing());
            // assertSame proves no dialog was shown after the progress dialog.
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void aRotationWhileAnAssetsInfoLoadsShowsItsBasicInfoBeforeThePlaylistArrives() throws Exception {
        // Index 1 is Audio495021, the screen start() built last, so controller.recreate() below
        // turns this very screen.
        Activity screen = screensOnASavedPlaylist()[1];
        // the lookup waits on busy background threads while the screen turns
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        select(screen, 1);
        // Reset after the pick so that the progress dialog shown before the turn can't satisfy
        // shownInfo.
        ShadowDialog.reset();
        controller.recreate();
        assertEquals("Opening Set", section(shownInfo(), R.id.title_text));
    }

    /** The stand-in media server on the port the screens' arrays name (8765). */
    private static MediaServer mediaServer() throws Exception {
        // Tries the port up to 61 times, 500 ms apart, about 30 seconds, and rethrows the 61st
        // BindException (i == 60); the 32 passed is the maximum listener count the stats text in
        // the remote test expects.
        for (int i = 0; ; i++) {
            try {
                return new MediaServer(MediaServer.DEFAULT_PORT, new File("stubs/media"), 32);
            }
            catch (BindException e) {
                // another run on this machine still holds the port
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @Test
    public void remoteFileAndLiveStreamOnTheStandInServer() throws Exception {
        MediaServer media = mediaServer();
        // Stays null until the stream is opened, so the finally block only disconnects a
        // connection that exists.
        HttpURLConnection listener = null;
        try {
            Audio495021 screen = start(Audio495021.class);
            // the playlist manager loads or expands the playlist (a remote .m3u) first
            host.deliver();
            String[] titles = screen.getResources().getStringArray(R.array.Audio495021_track_titles);

            // Row 1 is a remote file on MediaServer, and its title, artist, album and year come
            // from that file's tags.
            Dialog dialog = trackInfo(screen, 1);
            assertEquals("Loopback Sunrise", section(dialog, R.id.title_text));
            assertEquals("The Stand-ins", section(dialog, R.id.artist_text));
            assertEquals("Local Frequencies", section(dialog, R.id.album_text));
            assertEquals("2024", section(dialog, R.id.year_text));
            assertNull(section(dialog, R.id.shoutcast_text));
            assertEquals("Eight plucked notes made with sox for the stand-in media server.",
                    section(dialog, R.id.description_text));

            listener = (HttpURLConnection) new URL("http://localhost:8765/stream").openConnection();
            // Reading one block keeps one /stream connection open, so the stats page counts one
            // current, one unique and one peak listener.
            listener.getInputStream().read(new byte[1024]);
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            dialog = trackInfo(screen, 0);
            String eol = System.getProperty("line.separator");
            String title = section(dialog, R.id.title_text);
            // The title section joins the row's title and the station's current song with a blank
            // line between them; which song plays depends on the time since the server started, so
            // either file's title is accepted.
            assertTrue(title, title.equals(titles[0] + eol + eol + "Loopback Sunrise")
                    || title.equals(titles[0] + eol + eol + "Quiet Carrier"));
            // The expected text has one line per stats value: current and unique listeners 1, peak
            // 1, maximum 32 as given in mediaServer(), and bitrate 64 as the stats line reports
            // it.
            assertEquals(screen.getString(R.string.metadata_status_online) + eol
                    + screen.getString(R.string.metadata_current_listeners, 1, 1) + eol
                    + screen.getString(R.string.metadata_peak_listeners, 1) + eol
                    + screen.getString(R.string.metadata_max_listeners, 32) + eol
                    + screen.getString(R.string.metadata_bitrate, 64), section(dialog, R.id.shoutcast_text));
        }
        finally {
            if (listener != null) {
                // Disconnecting ends the server's write loop for this listener, which then drops
                // it from the listener count.
                listener.disconnect();
            }
            // Frees port 8765 so the next test that calls mediaServer() can bind it.
            media.stop();
        }
    }

    @Test
    public void aStreamServerWithoutStatsIsRememberedAndShowsTheBasicInfo() throws Exception {
        // Port 0 lets the system choose a free port, so this test doesn't compete for 8765.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 2);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Every path gets this page, which holds no comma-separated stats.
                byte[] page = "<html><body><h1>It works</h1>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        try {
            Audio487218 screen = start(Audio487218.class);
            String url = "http://localhost:" + server.getAddress().getPort() + "/live";
            AudioItem radio = new AudioItem(url, "Radio", "A stream", null, null, null, AudioItem.Source.STREAM);
            // what onPrepareDialog starts for a stream item, with the screen's own callback
            new StreamInfoTask(new Audio487218TrackCallback(screen, radio)).execute(url);
            Dialog dialog = shownInfo();
            // The screen records the stream URL whose server gave no stats.
            assertEquals(url, screen.lastBadUrl);
            assertEquals("Radio", section(dialog, R.id.title_text));
            // With no stats the SHOUTcast section stays hidden, while title and description still
            // show.
            assertNull(section(dialog, R.id.shoutcast_text));
            assertEquals("A stream", section(dialog, R.id.description_text));
        }
        finally {
            server.stop(0);
        }
    }
}
