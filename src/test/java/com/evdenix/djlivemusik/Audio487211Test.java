/*
 * Launches the Audio487211 activity under Robolectric the way the system launcher would, and
 * checks what it shows and how its track-info lookup ends. One test binds every playlist row by
 * hand and compares the row texts with the title resource array. The other selects the info
 * context item and polls the main looper until the background lookup posts an AlertDialog, then
 * checks the dialog's fields against the first track's resources and the tag constants. It then
 * checks that the screen dropped its task and pending item, which leaves a later dialog request
 * only a toast.
 */
package com.evdenix.djlivemusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The Audio487211 screen as its launcher starts it: its title and rows, and the "Track info"
 * lookup that ends in the screen's own helpers (Audio487211InfoCallback, Audio487211InfoFailure).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio487211Test {

    /** Context menu group of "Track info" (Audio487211.MENU_GROUP_INFO). */
    private static final int MENU_GROUP_INFO = 6;

    /**
     * JUnit builds a new instance for each test method, so every test gets its own PlayerHost.
     */
    private final PlayerHost host = new PlayerHost();

    /** Opens the screen through its launcher intent, PlayerHost playing the host's part. */
    private Audio487211 start() {
        // Runs before the activity exists; the service it returns is not needed here.
        host.player();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), Audio487211.class.getName());
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        Audio487211 activity = Robolectric.buildActivity(Audio487211.class, intent).setup().get();
        // Runs whatever the activity posted to the main thread during those lifecycle calls, so
        // the title and rows are in place when the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Every text shown inside a view, depth first. */
    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // A view's own text comes before its children's, so the list is in pre-order; a layout
        // with no text views gives an empty list.
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(texts(group.getChildAt(i)));
            }
        }
        return found;
    }

    @Test
    public void startShowsTitleAndOneRowPerTrack() {
        Audio487211 activity = start();

        assertEquals(activity.getString(R.string.Audio487211_activity_title),
                activity.getSupportActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio487211_track_titles);
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // Rows are created and bound directly for every position, so all titles are checked
            // whether or not the RecyclerView would lay them out.
            RecyclerView.ViewHolder row =
                    adapter.createViewHolder(activity.playlistView, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            // The row's texts serve as the failure message; the title only has to be one of them.
            assertTrue(texts(row.itemView).toString(), texts(row.itemView).contains(titles[i]));
        }
    }

    @Test
    public void trackInfoShowsTheAssetTagsAndFailsWithAToast() throws Exception {
        Audio487211 activity = start();
        // Clears the dialogs recorded while the activity started, so getLatestDialog below can
        // only return one from this lookup.
        ShadowDialog.reset();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        // Only the group is set; the item id stays 0.
        trackInfo.setGroupId(MENU_GROUP_INFO);

        activity.onContextItemSelected(trackInfo);
        // LocalFileInfoTask reads the tags on a background thread; its callback posts back.
        Dialog dialog = null;
        // Up to 200 rounds of 10 ms, about two seconds. Each round idles the main looper so the
        // posted callback can run, and any dialog that is not an AlertDialog keeps the loop going.
        for (int i = 0; i < 200 && !(dialog instanceof AlertDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue("no track info dialog", dialog instanceof AlertDialog);
        // Index 0: the dialog is expected to describe the first track.
        assertEquals(activity.getResources().getStringArray(R.array.Audio487211_track_titles)[0],
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(ARTIST, ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(ALBUM, ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals(YEAR, ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // The stream field is hidden for this local asset.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(activity.getResources().getStringArray(R.array.Audio487211_track_descriptions)[0],
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // The second half relies on these three states: with pendingItem null, the next request
        // has nothing to look up.
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.metadataTask);
        assertNull(activity.pendingItem);

        // Without a pending item the lookup gives up at once with a toast.
        activity.showDialog(3);
        // Runs the work the dialog request posted, so the toast exists before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    // The ID3 tags of the first Audio487211 asset track, warm_up_mix.mp3.
    private static final String ARTIST = "DJ Evdenix";
    private static final String ALBUM = "Studio Mixes";
    private static final String YEAR = "2019";
}
