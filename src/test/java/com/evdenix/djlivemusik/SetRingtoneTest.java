package com.evdenix.djlivemusik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;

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
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_SHARE = 4;

    private final Application app = RuntimeEnvironment.getApplication();
    private final PlayerHost host = new PlayerHost();
    private MediaStoreStandIn mediaStore;
    private Audio487218 screen;

    /**
     * Stand-in for the device's media store: keeps the inserted rows, answers a row's type from its
     * file name and opens its file, as the platform's RingtoneManager asks it to.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        ContentValues row(Uri uri) {
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            String path = row(uri).getAsString(MediaStore.MediaColumns.DATA);
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                                             ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        host.player();
        host.record(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        screen = Robolectric.buildActivity(Audio487218.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the system's "Modify system settings" switch does for the app. */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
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
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no entry of group " + group, chosen);
        screen.onContextItemSelected(chosen);
        idle();
    }

    /** Runs the SetRingtoneService intent the screen started, as the system would; its broadcast. */
    private String runRingtoneService() throws Exception {
        int before = host.broadcasts.size();
        host.deliver();
        assertEquals(before + 1, host.broadcasts.size());
        return host.broadcasts.get(before).getAction();
    }

    @Test
    public void ringtoneCopiesTheAssetAndMakesItTheDefault() throws Exception {
        allowWriteSettings(true);
        choose(MENU_GROUP_RINGTONE, 1);
        assertEquals(SetRingtoneService.RINGTONE_SET, runRingtoneService());

        String name = app.getResources().getStringArray(R.array.Audio487218_track_files)[1];
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), name);
        File asset = new File("src/main/assets/Audio487218/playlist_919558_810505_487218", name);
        assertArrayEquals(Files.readAllBytes(asset.toPath()), Files.readAllBytes(copy.toPath()));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        ContentValues row = mediaStore.row(ringtone);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenComesFirst() throws Exception {
        allowWriteSettings(false);
        choose(MENU_GROUP_RINGTONE, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals(50, asked.requestCode);
        host.deliver();
        assertTrue(host.broadcasts.isEmpty());

        allowWriteSettings(true);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(SetRingtoneService.RINGTONE_SET, runRingtoneService());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusedStorageDoesNothingAndNoStorageGivesAToast() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(MENU_GROUP_RINGTONE, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                                          new int[]{PackageManager.PERMISSION_DENIED});
        host.deliver();
        assertTrue(host.broadcasts.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(MENU_GROUP_RINGTONE, 0);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.ringtone)),
                     ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToText() {
        choose(MENU_GROUP_SHARE, 0);

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        String title = app.getResources().getStringArray(R.array.Audio487218_track_titles)[0];
        assertEquals("Listening to " + title, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void secondScreenRefusesAStreamAndFetchesAndSharesARemoteFile() throws Exception {
        allowWriteSettings(true);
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

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                             "remote1.mp3");
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/remote1.mp3").toPath()),
                          Files.readAllBytes(copy.toPath()));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(copy.getAbsolutePath(), mediaStore.row(sound).getAsString(MediaStore.MediaColumns.DATA));

        // With the server gone the download fails, and the service says so.
        choose(radio, MENU_GROUP_NOTIFICATION, 1);
        assertEquals(SetRingtoneService.ERROR, runRingtoneService());
    }
}
