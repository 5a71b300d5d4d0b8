/*
 * Drives the two screens' row context menus on Robolectric and checks what reaches the device:
 * copied files, default sounds, media-store rows, toasts and started intents. choose() lets a
 * screen fill a ContextMenuBuilder through onItemMenu, selects the entry of a group, and idles the
 * main looper. The PlayerHost field supplies the media store, the recorded broadcasts and
 * deliver(), which runs the service intents a screen started; runRingtoneService then requires
 * exactly one new broadcast. setUp mounts storage and grants the storage permission before the
 * screen is built, so each test starts on the path that succeeds and switches these off itself to
 * reach the refusals.
 */
package com.evdenix.djlivemusik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * "Ringtone", "Notification sound" and "Share" from a row's context menu on the Audio487218 screen
 * (asset tracks) and the Audio495021 screen (a live stream and files on the stand-in media server).
 * The test plays the host: it runs the SetRingtoneService intent a screen starts, and stands in for
 * the device's media store.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    // The screens' context menu groups (Audio487218.MENU_GROUP_*, the same numbers in Audio495021).
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Must equal the screens' group ids; otherwise choose() fails with "no entry of group".
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_SHARE = 4;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh host and broadcast
     * list.
     */
    private final PlayerHost host = new PlayerHost();
    private MediaStoreStandIn mediaStore;
    private Audio487218 screen;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mediaStore = host.mediaStore();
        host.player();
        // Only these two actions are recorded, so runRingtoneService sees success or failure.
        host.record(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        // setup() takes the screen through create, start and resume; idle() then runs what they
        // posted.
        screen = Robolectric.buildActivity(Audio487218.class).setup().get();
        idle();
    }

    private static void idle() {
        // Work posted to the main looper runs only when the test idles it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(int group, int row) {
        choose(screen, group, row);
    }

    /** Opens the row's context menu as the list does and picks the entry of the group. */
    private static void choose(Activity screen, int group, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.OnItemMenuListener) screen).onItemMenu(menu, row);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            // Keeps the last entry of the group if several share it.
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no entry of group " + group, chosen);
        screen.onContextItemSelected(chosen);
        // Runs the dialog, toast or service start that the selection posted.
        idle();
    }

    /** Runs the SetRingtoneService intent the screen started, as the system would; its broadcast. */
    private String runRingtoneService() throws Exception {
        // Counting from the current size lets a test call this more than once.
        int before = host.broadcasts.size();
        host.deliver();
        assertEquals(before + 1, host.broadcasts.size());
        return host.broadcasts.get(before).getAction();
    }

    /**
     * Row 1 of Audio487218: the asset is copied byte for byte into the public Ringtones directory
     * under its own name, and the default ringtone points at a media-store row whose DATA is the
     * copy and which is flagged as a ringtone.
     */
    @Test
    public void ringtoneCopiesTheAssetAndMakesItTheDefault() throws Exception {
        host.allowWriteSettings(true);
        choose(MENU_GROUP_RINGTONE, 1);
        assertEquals(SetRingtoneService.RINGTONE_SET, runRingtoneService());

        String name = app.getResources().getStringArray(R.array.Audio487218_track_files)[1];
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), name);
        // The relative path assumes that the tests run from the module directory.
        File asset = new File("src/main/assets/Audio487218/playlist_919558_810505_487218", name);
        assertArrayEquals(Files.readAllBytes(asset.toPath()), Files.readAllBytes(copy.toPath()));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        ContentValues row = mediaStore.row(ringtone);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    /**
     * Without write-settings access, a dialog comes first, and its positive button asks for
     * ACTION_MANAGE_WRITE_SETTINGS with request code 50; nothing is queued until that result
     * arrives.
     */
    @Test
    public void withoutWriteSettingsTheSettingsScreenComesFirst() throws Exception {
        host.allowWriteSettings(false);
        choose(MENU_GROUP_RINGTONE, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals(50, asked.requestCode);
        host.deliver();
        assertTrue(host.broadcasts.isEmpty());

        // Access is granted before the result comes back, so the screen's retry finds it and
        // starts the service.
        host.allowWriteSettings(true);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(SetRingtoneService.RINGTONE_SET, runRingtoneService());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusedStorageDoesNothingAndNoStorageGivesAToast() throws Exception {
        host.allowWriteSettings(true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(MENU_GROUP_RINGTONE, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Acts as the user refusing the request: no service is started.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                                          new int[]{PackageManager.PERMISSION_DENIED});
        host.deliver();
        assertTrue(host.broadcasts.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted again, so only the unmounted storage stops the action, and the
        // toast names the ringtone kind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(MENU_GROUP_RINGTONE, 0);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.ringtone)),
                     ShadowToast.getTextOfLatestToast());
    }

    /**
     * An asset track's share text is "Listening to " plus its title, with no URL, unlike the
     * remote file below.
     */
    @Test
    public void shareSendsTheListeningToText() {
        choose(MENU_GROUP_SHARE, 0);

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        String title = app.getResources().getStringArray(R.array.Audio487218_track_titles)[0];
        assertEquals("Listening to " + title, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Row 0 is the live stream, which is refused with a toast; row 1, remote1.mp3, is downloaded
     * into the Notifications directory and becomes the default notification sound, and its share
     * text ends with the server URL. Once the server is stopped, the same choice ends in ERROR.
     */
    @Test
    public void secondScreenRefusesAStreamAndFetchesAndSharesARemoteFile() throws Exception {
        host.allowWriteSettings(true);
        MediaServer server = MediaServer.start();
        Audio495021 radio;
        try {
            radio = Robolectric.buildActivity(Audio495021.class).setup().get();
            host.deliver();     // its playlist manager loads, then expands the playlist (server's m3u)

            choose(radio, MENU_GROUP_RINGTONE, 0);      // the live stream
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                         ShadowToast.getTextOfLatestToast());
            choose(radio, MENU_GROUP_NOTIFICATION, 1);  // remote1.mp3 on the server
            assertEquals(SetRingtoneService.RINGTONE_SET, runRingtoneService());
            choose(radio, MENU_GROUP_SHARE, 1);         // a remote file's text ends with its URL
            assertEquals("Listening to Remote Mix http://localhost:8765/files/remote1.mp3",
                         shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        } // try
        finally {
            server.stop();
        } // finally

        // The download must match the file the server serves, byte for byte.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                             "remote1.mp3");
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/remote1.mp3").toPath()),
                          Files.readAllBytes(copy.toPath()));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(copy.getAbsolutePath(), mediaStore.row(sound).getAsString(MediaStore.MediaColumns.DATA));

        // With the server gone the download fails, and the service says so.
        choose(radio, MENU_GROUP_NOTIFICATION, 1);
        // The server was stopped in the finally block, so this fetch fails.
        assertEquals(SetRingtoneService.ERROR, runRingtoneService());
    }
}
