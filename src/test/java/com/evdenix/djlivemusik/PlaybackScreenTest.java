/*
 * Drives the playback screens through their views and menus, then checks both what they show and
 * what AudioService reports. PlayerHost carries each action's intents to the service and moves
 * Robolectric's main-looper clock. A test opens a screen with open(), then acts through tapRow(),
 * click() or menu(); each of these delivers the intents the action sent before any assertion reads
 * the views. tapRow() and click() also pass PREPARE_MILLIS, so a track the action started has
 * prepared by then. setUp makes the host and its AudioService fresh for every test, and controller
 * keeps the last screen opened so a test can recreate it.
 */
package com.evdenix.djlivemusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.BindException;

/**
 * Playback as a user drives it on the Audio487218 screen (Audio487211 beside it, and Audio495021's
 * AutoPlayTrack, which waits for its expanded playlist), with AudioService hosted by PlayerHost
 * and Robolectric's MediaPlayer as the decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {

    private PlayerHost host;
    private AudioService service;
    /**
     * The last screen open() built; the auto-play test recreates it as a rotation would.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        // Built before any screen, since its constructor gives the test a fresh
        // LocalBroadcastManager and sets the media info every source gets; player() then creates
        // AudioService and registers its binder, so screens binding during open() connect to it.
        host = new PlayerHost();
        service = host.player();
    }

    /**
     * Launches the screen as the launcher would. A negative autoPlayTrack leaves the AutoPlayTrack
     * extra off. setup() runs the lifecycle to resumed, and deliver() then hands the service the
     * intents the screen started while coming up.
     */
    private <T extends Activity> T open(Class<T> screen, int autoPlayTrack) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(host.app, screen.getName());
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        controller = Robolectric.buildActivity(screen, intent).setup();
        host.deliver();
        return screen.cast(controller.get());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a button, lets the app's intents reach the service and the track prepare. */
    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.deliver();
        PlayerHost.pass(PlayerHost.PREPARE_MILLIS);
    }

    /**
     * Selects an options item without a real menu, so only the id reaches the screen. No time
     * passes here, so a track started this way has not yet prepared.
     */
    private void menu(Activity activity, int itemId) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        host.deliver();
    }

    private void tapRow(Activity activity, int position) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView makes no row views until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null and the click below throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.deliver();
        PlayerHost.pass(PlayerHost.PREPARE_MILLIS);
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        Audio487218 screen = open(Audio487218.class, -1);
        // Before any playback, the title shows the no_track string.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));

        tapRow(screen, 1);
        assertTrue(service.isPlaying());
        assertEquals("Main Set", text(screen, R.id.track_title));
        assertEquals(PlayerHost.DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // DURATION of 187000 ms is 187 s, shown as 3 minutes 7 seconds.
        assertEquals("3:07", text(screen, R.id.time_total));
        PlayerHost.pass(2000);
        // After 2000 ms of playing, the current time reads two seconds.
        assertEquals("0:02", text(screen, R.id.time_current));
        assertTrue(visible(screen, R.id.pause));
    }

    @Test
    public void pausePlaySeekAndStop() throws Exception {
        Audio487218 screen = open(Audio487218.class, -1);
        tapRow(screen, 0);
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(screen, R.id.play));
        // The paused time blinks.
        PlayerHost.pass(500);
        // 500 ms on, the blinking has hidden the current time.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(visible(screen, R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag to 60000 ms would;
        // idle() then runs what the listener posted.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        PlayerHost.idle();
        // near accepts any position from 60000 to 60999 ms.
        assertTrue(PlayerHost.near(60000, service.getCurrentPosition()));

        click(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(visible(screen, R.id.play));

        // Starts a track again, so the menu's stop item is checked against a playing service too.
        tapRow(screen, 0);
        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPrevMoveThroughThePlaylist() throws Exception {
        Audio487218 screen = open(Audio487218.class, -1);
        tapRow(screen, 0);
        click(screen, R.id.next);
        // Row 0 is Opening Set and row 1 is Main Set: next goes from 0 to 1, and prev goes back.
        assertEquals("Main Set", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Opening Set", text(screen, R.id.track_title));
        assertTrue(service.isPlaying());

        // With no playback, next moves only the list's selection.
        click(screen, R.id.stop);
        click(screen, R.id.next);
        assertTrue(service.isStopped());
        // prev had left the selection on index 0, and next moved it to 1 without starting
        // playback.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() throws Exception {
        Audio487218 screen = open(Audio487218.class, -1);
        // Repeat all is chosen before the track starts.
        menu(screen, R.id.repeat_mode_all);
        tapRow(screen, 2);
        // Row 2 is the last row. DURATION plus PREPARE_MILLIS (187100 ms) runs it to its end, and
        // repeat all wraps playback round to row 0.
        PlayerHost.pass(PlayerHost.DURATION + PlayerHost.PREPARE_MILLIS);
        assertEquals("Opening Set", text(screen, R.id.track_title));
        assertTrue(service.isPlaying());

        menu(screen, R.id.repeat_mode_off);
        tapRow(screen, 2);
        PlayerHost.pass(PlayerHost.DURATION + PlayerHost.PREPARE_MILLIS);
        // With repeat off, the end of the last track stops the service and resets the shown time.
        assertTrue(service.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceConnected() throws Exception {
        Audio487218 screen = open(Audio487218.class, 2);
        // The screen plays track 2 only once it is bound; this wait lets that track prepare.
        PlayerHost.pass(PlayerHost.PREPARE_MILLIS);
        assertTrue(service.isPlaying());
        assertEquals("Encore", text(screen, R.id.track_title));

        // A rotation while it plays: the track goes on, it does not start again.
        PlayerHost.pass(5000);
        controller.recreate();
        host.deliver();
        // A position of 5000 to 5999 ms shows that the recreated screen did not act on the
        // AutoPlayTrack extra a second time.
        assertTrue(PlayerHost.near(5000, service.getCurrentPosition()));
    }

    /** Audio495021 plays the requested track once its playlist is expanded from the media stand-in. */
    @Test
    public void autoPlayTrackOnTheRadioScreenWaitsForItsExpandedPlaylist() throws Exception {
        MediaServer media = null;
        // Up to 61 tries. After each failed bind the loop sleeps 500 ms, and the 61st failure (i
        // == 60) rethrows, so it waits about 30 s in all for the port.
        for (int i = 0; media == null; i++) {
            try {
                media = new MediaServer(MediaServer.DEFAULT_PORT, new File("stubs/media"), 8);
            } catch (BindException e) {
                // another run on this machine still holds the port
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        try {
            // Creates AudioCacheService, so the intents Audio495021 sends it while expanding are
            // delivered to an instance and its binds connect.
            host.service(AudioCacheService.class);
            Audio495021 screen = open(Audio495021.class, 1);
            PlayerHost.pass(PlayerHost.PREPARE_MILLIS);
            assertTrue(service.isPlaying());
            assertEquals("Remote Mix", text(screen, R.id.track_title));
        } finally {
            // Stops the server even when an assertion fails, so a later run can bind the port.
            media.stop();
        }
    }

    @Test
    public void sourceTheDecoderRejectsShowsTheErrorOnTheTitle() throws Exception {
        // Every source the decoder opens with this info lasts DURATION, prepares at once (0 ms)
        // and fails 1000 ms in with the two given error codes.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(PlayerHost.DURATION, 0);
        broken.scheduleErrorAtOffset(1000, 1, -1004);
        // Replaces the provider PlayerHost's constructor set, so every track in this test gets the
        // failing info.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> broken);
        Audio487218 screen = open(Audio487218.class, -1);
        tapRow(screen, 0);
        PlayerHost.pass(1000);
        assertTrue(service.isStopped());
        // The title shows the error_playing string formatted with the failed track's title.
        assertEquals(screen.getString(R.string.error_playing, "Opening Set"), text(screen, R.id.track_title));
    }

    @Test
    public void playingOnOneScreenLeavesTheOtherShowingNoTrack() throws Exception {
        Audio487218 playing = open(Audio487218.class, -1);
        // Opening a second screen reassigns controller; both screens stay alive and bound to the
        // one AudioService.
        Audio487211 other = open(Audio487211.class, -1);
        tapRow(playing, 1);
        assertEquals("Main Set", text(playing, R.id.track_title));
        assertEquals(other.getString(R.string.no_track), text(other, R.id.track_title));
        assertTrue(visible(other, R.id.play));
        // The other screen shows no total time, because it has no track of its own.
        assertEquals("0:00", text(other, R.id.time_total));

        // Next on the other screen only moves its own list's selection.
        click(other, R.id.next);
        assertEquals("Main Set", service.getNowPlayingText());
        assertEquals(other.getString(R.string.no_track), text(other, R.id.track_title));
    }
}
