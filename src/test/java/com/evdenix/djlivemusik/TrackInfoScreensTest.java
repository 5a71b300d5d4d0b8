package com.evdenix.djlivemusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * "Track info" from a row's context menu on Audio487218 (asset files) and Audio495021 (a remote
 * file and a live stream on the stand-in media server): the lookup runs and its dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreensTest {

    /** Context menu group of "Track info" in both screens. */
    private static final int MENU_GROUP_INFO = 6;

    private final PlayerHost host = new PlayerHost();

    /** Starts a screen with PlayerHost playing the host's part. */
    private <T extends Activity> T start(Class<T> screen) {
        host.player();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), screen.getName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Picks "Track info" for row index and waits for the info dialog. */
    private static Dialog trackInfo(Activity activity, int index) throws InterruptedException {
        RoboMenuItem menuItem = new RoboMenuItem(index);
        menuItem.setGroupId(MENU_GROUP_INFO);
        ShadowDialog.reset();
        activity.onContextItemSelected(menuItem);
        Dialog dialog = null;
        for (int i = 0; i < 500 && !(dialog instanceof AlertDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue("no track info dialog", dialog instanceof AlertDialog);
        return dialog;
    }

    /** The text of a section, or null when the section is hidden. */
    private static String section(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void assetTracksShowTheirTagsOrOnlyTitleAndDescription() throws Exception {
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
        assertNull(screen.metadataTask);

        // Robolectric's showDialog prepares a dialog only when it creates it: a fresh screen.
        dialog = trackInfo(start(Audio487218.class), 2);
        assertEquals(titles[2], section(dialog, R.id.title_text));
        assertNull(section(dialog, R.id.artist_text));
        assertNull(section(dialog, R.id.album_text));
        assertNull(section(dialog, R.id.year_text));
        assertEquals(descriptions[2], section(dialog, R.id.description_text));
    }
}
