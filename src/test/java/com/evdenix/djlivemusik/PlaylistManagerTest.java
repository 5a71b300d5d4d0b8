/*
 * Starts each screen's playlist manager, an IntentService named after the screen, with LOAD,
 * EXPAND, SAVE and CANCEL intents built the way the screens build them. The outcome is read from
 * the local broadcasts the manager sends and the status it persists. The static helpers pick the
 * manager class, status reader and current-playlist accessors by screen name, since each screen
 * has its own manager with its own statics. A test registers recorder for a screen with listen();
 * run() then handles one intent on a fresh manager and idles the main looper so the broadcasts
 * arrive. The cancel test instead keeps one manager and calls it directly, and the Audio495021
 * test goes through the screen and PlayerHost.
 */
package com.evdenix.djlivemusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The three playlist managers' jobs, each started by its intent as the screens start it: LOAD
 * (fresh, stale, no file name, not a playlist), EXPAND + SAVE (the screen's own arrays), SAVE,
 * CANCEL; checked by their broadcasts and the status they persist. Audio495021's remote playlist goes through its
 * screen: first start, Refresh, next start.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The managers the shared tests loop over; the expand test leaves out Audio495021, whose
     * arrays name a remote playlist.
     */
    private static final String[] SCREENS = {"Audio487211", "Audio487218", "Audio495021"};
    /**
     * Prefix of every extra key, as in EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.evdenix.djlivemusik.PlaylistManager.extra.";
    /**
     * One day in ms, 86,400,000: the default max age the stale case goes past.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast recorder heard since the last clear, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One receiver shared by all screens; listen() adds a filter to it for each screen.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @After
    public void tearDown() {
        // Detaches recorder, which would otherwise stay registered on the manager after the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private static String prefix(String screen) {
        // For Audio487218 this gives com.evdenix.djlivemusik.Audio487218.PlaylistManager., onto
        // which action. or broadcast. and the name are appended.
        return "com.evdenix.djlivemusik." + screen + ".PlaylistManager.";
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> manager(String screen) throws Exception {
        // The manager class is the screen name plus _PlaylistManager, in the same package.
        return (Class<? extends IntentService>)
                Class.forName("com.evdenix.djlivemusik." + screen + "_PlaylistManager");
    }

    private static PlaylistStatus status(String screen, Application app) {
        if ("Audio487211".equals(screen)) {
            // Audio495021's manager reads its status with getStatus, while the others use
            // readStatus.
            return Audio487211_PlaylistManager.readStatus(app);
        }
        return "Audio487218".equals(screen) ? Audio487218_PlaylistManager.readStatus(app)
                                            : Audio495021_PlaylistManager.getStatus(app);
    }

    private static Playlist current(String screen) {
        if ("Audio487211".equals(screen)) {
            return Audio487211_PlaylistManager.getCurrentPlaylist();
        }
        return "Audio487218".equals(screen) ? Audio487218_PlaylistManager.getCurrentPlaylist()
                                            : Audio495021_PlaylistManager.getCurrentPlaylist();
    }

    private static void setCurrent(String screen, Playlist playlist) {
        if ("Audio487211".equals(screen)) {
            Audio487211_PlaylistManager.setCurrentPlaylist(playlist);
        } else if ("Audio487218".equals(screen)) {
            Audio487218_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio495021_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            // Each action is prefix + broadcast. + name, so recorder hears only this screen's
            // manager for these actions.
            filter.addAction(prefix(screen) + "broadcast." + name);
        }
        // Added because a filter matches only when it holds every category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    private Intent intent(String screen, String action, String filename) throws Exception {
        // An explicit intent naming the manager class, with action prefix + action. + the action.
        // A null filename leaves FILENAME off, while an empty one sends it empty.
        Intent intent = new Intent(prefix(screen) + "action." + action, null, app, manager(screen));
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }

    /** Runs one job as the service's worker thread would, then delivers its broadcasts. */
    private Intent run(Intent intent) throws Exception {
        // Cleared so that the broadcast returned belongs to this job alone.
        broadcasts.clear();
        // handleIntent runs onHandleIntent on this thread, on a fresh instance, as the worker
        // thread would.
        Robolectric.buildIntentService(manager(intent), intent).create().handleIntent();
        // LocalBroadcastManager dispatches from the main looper, so broadcasts are heard only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the last broadcast, since a job that sends several ends on its result; returns
        // null when nothing was sent.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> manager(Intent intent) throws Exception {
        return (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
    }

    /** A later intent handled by the same (cancelled) service instance. */
    private static void handle(IntentService service, Intent intent) {
        // Calls onHandleIntent on the instance that received CANCEL, not on a new one, so the
        // cancel can still act.
        if (service instanceof Audio487211_PlaylistManager) {
            ((Audio487211_PlaylistManager) service).onHandleIntent(intent);
        } else if (service instanceof Audio487218_PlaylistManager) {
            ((Audio487218_PlaylistManager) service).onHandleIntent(intent);
        } else {
            ((Audio495021_PlaylistManager) service).onHandleIntent(intent);
        }
    }

    private static String name(Intent broadcast) {
        // The text after the last dot:
        // com.evdenix.djlivemusik.Audio487218.PlaylistManager.broadcast.PLAYLIST_SAVED gives
        // PLAYLIST_SAVED.
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    private static Playlist empty(String screen) {
        // A playlist with no tracks and only the screen's id, used where a job needs a current
        // playlist but not its content.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "com.evdenix.djlivemusik." + screen;
        return builder.build();
    }

    @Test
    public void loadGivesTheSavedPlaylistUnlessItIsStale() throws Exception {
        for (String screen : SCREENS) {
            // Filters build up on recorder screen by screen; the prefixes keep each screen's
            // broadcasts apart.
            listen(screen);
            String filename = screen + "_playlist.json";
            // A one-track playlist, written to the app's files dir under filename before LOAD
            // reads it.
            Playlist saved = new Playlist.PlaylistBuilder("com.evdenix.djlivemusik." + screen, screen)
                    .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""},
                               new String[] {"asset"}).build();
            new Playlist.PlaylistLoader(saved).write(app, filename);

            Intent loaded = run(intent(screen, "LOAD", filename));
            assertEquals(screen, "PLAYLIST_LOADED", name(loaded));
            assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, status(screen, app));
            // matches compares the loaded playlist with the one written.
            assertTrue(current(screen).matches(saved));

            // written 25 hours ago: older than the default max age of one day
            File file = new File(app.getFilesDir(), filename);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            // DAY plus one hour, 90,000,000 ms before now, puts the age past one day while the
            // rest of the file stays valid.
            json.put("timestamp", System.currentTimeMillis() - DAY - 60 * 60 * 1000);
            OutputStream out = new FileOutputStream(file);
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
            Intent stale = run(intent(screen, "LOAD", filename));
            assertEquals(screen, "PLAYLIST_NOT_LOADED", name(stale));
            // The status is carried by the NOT_LOADED broadcast as well as being persisted.
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.STALE, status(screen, app));

            // An empty filename gives an ERROR broadcast, not NOT_LOADED.
            Intent error = run(intent(screen, "LOAD", ""));
            assertEquals("ERROR", name(error));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(screen, app));

            // a file that is not a saved playlist
            out = new FileOutputStream(file);
            out.write("not a playlist".getBytes("UTF-8"));
            out.close();
            // An unreadable file gives NOT_LOADED carrying ERROR_LOADING, unlike the empty
            // filename's ERROR.
            Intent unreadable = run(intent(screen, "LOAD", filename));
            assertEquals(screen, "PLAYLIST_NOT_LOADED", name(unreadable));
            assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(screen, app));
        }
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() throws Exception {
        // Audio495021 is left out, because its arrays go through a remote server; the next test
        // covers it.
        for (String screen : new String[] {"Audio487211", "Audio487218"}) {
            listen(screen);
            // An empty current playlist with the screen's id, which the expanded playlist keeps.
            setCurrent(screen, empty(screen));
            Intent expand = intent(screen, "EXPAND", screen + "_playlist.json");
            for (String array : new String[] {"files", "titles", "descriptions", "types"}) {
                // Looks up the screen's resource by name, such as Audio487218_track_files;
                // getIdentifier gives 0 if none exists.
                int id = app.getResources().getIdentifier(screen + "_track_" + array, "array",
                                                          app.getPackageName());
                // The keys become FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and
                // TRACK_TYPES_RES_ID.
                String key = "types".equals(array) ? "TRACK_TYPES" : array.toUpperCase();
                expand.putExtra(EXTRA + key + "_RES_ID", id);
            }
            // Makes the same job save after expanding, so it sends EXPANDED and then SAVED.
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

            Intent saved = run(expand);
            // broadcasts holds both, while run() returned the last one.
            assertEquals(screen, "PLAYLIST_EXPANDED", name(broadcasts.get(0)));
            assertEquals(screen, "PLAYLIST_SAVED", name(saved));
            assertEquals(PlaylistStatus.SAVED, status(screen, app));
            Playlist expanded = current(screen);
            assertEquals("com.evdenix.djlivemusik." + screen, expanded.id);
            // Each of these screens' arrays holds three tracks, the first of them an asset.
            assertEquals(3, expanded.size());
            assertTrue(expanded.getItem(0).isAsset());
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.open(app, screen + "_playlist.json");
            // The file the job wrote reads back in the same order as the expanded playlist.
            assertTrue(loader.read(app).hasSameOrder(expanded));

            // With no current playlist and no array extras, EXPAND ends in ERROR.
            setCurrent(screen, null);
            assertEquals("ERROR", name(run(intent(screen, "EXPAND", null))));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(screen, app));
        }
    }

    /**
     * Audio495021's arrays hold a remote playlist: the first start finds no saved file, expands it
     * from the stand-in media server and saves it; Refresh expands again behind the spinner; the
     * next start loads the saved file.
     */
    @Test
    public void expandableScreenExpandsRefreshesAndLoadsItsPlaylist() throws Exception {
        MediaServer mediaServer = null;
        try {
            // Serves the files of that folder on the default port, which the playlist's remote
            // entries point at.
            mediaServer = new MediaServer(MediaServer.DEFAULT_PORT, new File("stubs/media"), 8);
        } catch (BindException e) {
            // another run's stand-in already serves the same media folder on that port
        }
        try {
            // Made here for this test alone. It resets LocalBroadcastManager, so listen() must
            // come after it to register on the manager the app now uses.
            PlayerHost host = new PlayerHost();
            // Registers AudioService so the screen's bind connects; the returned service is not
            // needed.
            host.player();
            host.service(AudioCacheService.class);
            listen("Audio495021");
            // setup() runs the screen to resumed; its manager starts are only recorded until
            // deliver().
            Audio495021 screen = Robolectric.buildActivity(Audio495021.class).setup().get();
            host.deliver();
            // On first start, LOAD finds no saved file (NOT_FOUND); the screen then expands and
            // saves.
            assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("PLAYLIST_EXPANDED", name(broadcasts.get(1)));
            assertEquals("PLAYLIST_SAVED", name(broadcasts.get(2)));
            PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
                    .getAdapter();
            // Row 0 is a stream source, row 1 is remote, and row 2 is a file under the local
            // server's files path.
            assertTrue(rows.getItem(0).source.isStream());
            assertTrue(rows.getItem(1).isRemote());
            assertTrue(rows.getItem(2).uri.startsWith("http://localhost:8765/files/"));

            MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu()
                    .findItem(R.id.refresh);
            broadcasts.clear();
            // Refresh expands the item's action view at once, while its job waits for deliver().
            screen.onOptionsItemSelected(refresh);
            assertTrue(refresh.isActionViewExpanded());
            host.deliver();
            assertEquals("PLAYLIST_EXPANDED", name(broadcasts.get(0)));
            // The view collapses again once the EXPANDED broadcast has reached the screen.
            assertFalse(refresh.isActionViewExpanded());

            broadcasts.clear();
            // A second screen instance: the file saved on first start is now loaded.
            Robolectric.buildActivity(Audio495021.class).setup();
            host.deliver();
            assertEquals("PLAYLIST_LOADED", name(broadcasts.get(0)));
        } finally {
            // Null when the port was already held, in which case this test started no server to
            // stop.
            if (mediaServer != null) {
                mediaServer.stop();
            }
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (String screen : SCREENS) {
            listen(screen);
            setCurrent(screen, empty(screen));
            // SAVE writes current() under the given name in the app's files dir and echoes the
            // name in FILENAME.
            Intent saved = run(intent(screen, "SAVE", "saved_" + screen + ".json"));
            assertEquals(screen, "PLAYLIST_SAVED", name(saved));
            assertEquals("saved_" + screen + ".json", saved.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(PlaylistStatus.SAVED, status(screen, app));
            assertTrue(new File(app.getFilesDir(), "saved_" + screen + ".json").isFile());

            // An empty filename fails with ERROR carrying ERROR_SAVING.
            Intent error = run(intent(screen, "SAVE", ""));
            assertEquals("ERROR", name(error));
            assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_SAVING, status(screen, app));
        }
    }

    @Test
    public void cancelMakesTheServiceReportItsJobsCancelled() throws Exception {
        for (String screen : SCREENS) {
            listen(screen);
            // A valid file exists, so a failed LOAD below can come only from the cancel.
            new Playlist.PlaylistLoader(empty(screen)).write(app, "cancel.json");
            // CANCEL acts in onStartCommand, as when the screen starts the service with it
            Intent cancel = intent(screen, "CANCEL", null);
            // create() only, with no handleIntent, so CANCEL is not run as a job.
            IntentService service = Robolectric.buildIntentService(manager(screen), cancel)
                    .create().get();
            // Calls onStartCommand directly with start id 1, as the system would when the screen
            // starts the service with CANCEL.
            service.onStartCommand(cancel, 0, 1);

            broadcasts.clear();
            handle(service, intent(screen, "LOAD", "cancel.json"));
            shadowOf(Looper.getMainLooper()).idle();
            // The cancelled LOAD reports ERROR with CANCELLED_LOADING instead of loading the file.
            assertEquals(screen, "ERROR", name(broadcasts.get(0)));
            assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, status(screen, app));

            // A current playlist is set, so the cancel, not a missing playlist, is what stops
            // EXPAND.
            setCurrent(screen, empty(screen));
            broadcasts.clear();
            handle(service, intent(screen, "EXPAND", null));
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one broadcast: the cancelled job sends no EXPANDED or SAVED.
            assertEquals(screen, 1, broadcasts.size());
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(screen, app));
        }
    }
}
