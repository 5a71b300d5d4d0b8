/*
 * Drives one launched screen as a user would, from a single JUnit method. It finds the activity
 * among the package's launcher entries, sets it up through a Robolectric ActivityController, lets
 * time pass in 250 ms steps, then runs each action and prints a text snapshot of the screen after
 * starting and after every action. The controller, screen class and launcher intent sit in fields
 * because restart rebuilds the activity from them and every action reads the current activity from
 * controller. toasts and answered remember what was already printed or answered, so each toast and
 * permission request is handled once.
 */
package com.evdenix.djlivemusik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The app's start, with Robolectric as its host (README): launches the screen named by -Dscreen
 * (default Audio487211) through its launcher intent, with the launcher extra AutoPlayTrack when
 * -DautoPlayTrack is given, plays the host's part (main looper, the services the app starts, the
 * stand-in media server, decoder and media store, the system's permission screens), prints what
 * the screen shows and writes a screenshot to -Dshot (default target/SCREEN.png). -Dactions is a
 * user's session, actions separated by ';' (README); the screen is printed after each. Not part of
 * the test run: its name matches no test pattern.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowManagedDialogs.class, ShadowManagedDialogs.Compat.class})
public class AppStart {

    // The whole session runs as this one test method.
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio487211");
        // The media server starts before anything else and stops in finally, so it also stops when
        // an action throws.
        MediaServer mediaServer = MediaServer.start();
        try {
            PlayerHost host = new PlayerHost();
            host.player();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
            Class<? extends Activity> screenClass = null;
            // endsWith with the leading dot matches whole class names only, so "Audio487211"
            // matches "com.evdenix.djlivemusik.Audio487211" but no class whose name merely ends in
            // those letters; when several entries match, the last one wins.
            for (ResolveInfo entry : entries) {
                if (entry.activityInfo.name.endsWith("." + screen)) {
                    screenClass = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                    // Naming the class makes the launcher intent explicit, so both the first start
                    // and a later restart open exactly this activity.
                    launcher.setClassName(host.app, entry.activityInfo.name);
                }
            }
            if (screenClass == null) {
                throw new IllegalArgumentException("no launcher entry for " + screen);
            }
            String autoPlayTrack = System.getProperty("autoPlayTrack");
            if (autoPlayTrack != null) {
                // The value must be an integer; anything else makes parseInt throw before the
                // screen starts.
                launcher.putExtra("AutoPlayTrack", Integer.parseInt(autoPlayTrack));
            }
            // Storage is marked mounted before the activity is built, so the screen sees it as
            // available from its first lifecycle call.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Kept in a field for print, which looks the default sounds up in it.
            mediaStore = host.mediaStore();
            host.allowWriteSettings(false);     // as on a device, until the user allows it
            this.screenClass = screenClass;
            this.launcher = launcher;
            // setup runs the activity through create, start, resume and becoming visible.
            controller = Robolectric.buildActivity(screenClass, launcher).setup();
            // The spinner is checked straight after setup, before run lets any time pass.
            spinner(controller.get());
            run(host, 5000);
            print(controller.get());
            // An empty property splits into one empty string, which the length check skips, so no
            // actions means only the first print.
            for (String action : System.getProperty("actions", "").split(";")) {
                if (action.trim().length() > 0) {
                    System.out.println("> " + action.trim());
                    // The split keeps at most three words, so a menu title with spaces stays
                    // whole: "hold 2 Set as ringtone" gives hold, 2 and "Set as ringtone".
                    act(host, action.trim().split(" +", 3));
                    PlayerHost.idle();
                    spinner(controller.get());
                    run(host, 1000);
                    print(controller.get());
                }
            }
            Activity activity = controller.get();
            // Without -Dshot the file is named after the screen, e.g. target/Audio487211.png.
            File shot = new File(System.getProperty("shot", "target/" + screen + ".png"));
            screenshot(activity, shot);
            System.out.println("screenshot: " + shot.getAbsolutePath());
        }
        finally {
            mediaServer.stop();
        }
    }

    private ActivityController<? extends Activity> controller;
    private Class<? extends Activity> screenClass;
    private Intent launcher;
    private int toasts;
    private MediaStoreStandIn mediaStore;
    private ShadowActivity.PermissionsRequest answered;

    /** Lets time pass, starting the services the app asks for on the way. */
    private static void run(PlayerHost host, int millis) throws Exception {
        // Time passes in whole 250 ms steps with a delivery before each and one after the last:
        // 5000 gives 20 steps and 1000 gives 4, while 100 still passes a full 250.
        for (int i = 0; i < millis; i += 250) {
            host.deliver();
            PlayerHost.pass(250);
        }
        host.deliver();
    }

    /** One user action: its word, then its arguments. */
    private void act(PlayerHost host, String[] words) throws Exception {
        // The activity is read anew for each action, because rotate and restart replace it.
        Activity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // ok and cancel need a dialog from an earlier action; this is the latest one Robolectric
        // saw, even if already dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        switch (words[0]) {
            case "tap":         // tap a row
                // The row must be laid out on screen, since findViewHolderForAdapterPosition gives
                // no holder for other positions.
                list.findViewHolderForAdapterPosition(Integer.parseInt(words[1])).itemView.performClick();
                break;
            case "hold":        // long-press a row, then choose the context menu entry of that title
                // The builder collects the entries the row adds when asked for its context menu,
                // as a long-press would.
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                list.findViewHolderForAdapterPosition(Integer.parseInt(words[1])).itemView.createContextMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    // Every entry whose title equals words[2] is selected; a title with no match
                    // does nothing.
                    if (words[2].contentEquals(menu.getItem(i).getTitle())) {
                        activity.onContextItemSelected(menu.getItem(i));
                    }
                }
                break;
            case "click":       // a control, by its id
                // The word is a view id name from the app's resources, resolved with id.
                activity.findViewById(id(activity, words[1])).performClick();
                break;
            // The options menu entry is run through the toolbar's menu, as a tap on it would.
            case "menu":        // an options menu entry, by its id
                ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id(activity, words[1]), 0);
                break;
            case "seek":        // drag the seek bar to a position (ms)
                SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                // SeekBar keeps its listener in a private field with no getter, so reflection
                // fetches it to replay a drag.
                Field listener = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
                listener.setAccessible(true);
                SeekBar.OnSeekBarChangeListener drag = (SeekBar.OnSeekBarChangeListener) listener.get(seekBar);
                drag.onStartTrackingTouch(seekBar);
                // setProgress clamps to 0..max, so the clamped value is what is passed on.
                seekBar.setProgress(Integer.parseInt(words[1]));
                // setProgress alone reports fromUser false; this extra call reports the change as
                // the user's, between the start and stop of the touch.
                drag.onProgressChanged(seekBar, seekBar.getProgress(), true);
                drag.onStopTrackingTouch(seekBar);
                break;
            case "wait":        // let time pass (ms)
                run(host, Integer.parseInt(words[1]));
                break;
            // The dialog must be an AlertDialog with a positive button.
            case "ok":          // the dialog's positive button
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                break;
            case "cancel":      // back out of the dialog
                dialog.cancel();
                break;
            case "rotate":
                // recreate destroys the activity and builds a new one from its saved state, as a
                // configuration change does.
                controller.recreate();
                break;
            case "restart":     // leave the screen, then open it again from the launcher
                // The old activity is torn down fully and time passes before the new one is built,
                // so work its teardown started runs first.
                controller.pause().stop().destroy();
                run(host, 1000);
                // The same class and launcher intent are used, including any AutoPlayTrack extra.
                controller = Robolectric.buildActivity(screenClass, launcher).setup();
                break;
            case "allow":       // the system's screens: allow storage and system settings
                host.allowWriteSettings(true);
                // The permission is granted on the app, so later checks by the screen see it.
                shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                // answered keeps a request from being answered twice when allow is used again
                // without a new request.
                if (asked != null && asked != answered) {
                    answered = asked;
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                            new int[]{PackageManager.PERMISSION_GRANTED});
                }
                // A screen started for a result, such as the system settings, is answered with
                // RESULT_OK.
                ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
                if (settings != null) {
                    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action " + words[0]);
        }
    }

    /** Says so while the screen shows its refresh spinner (before the app's services have run). */
    private static void spinner(Activity activity) {
        // The refresh item shows its spinner as an expanded action view; a menu without the item
        // prints nothing.
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        if (refresh != null && refresh.isActionViewExpanded()) {
            System.out.println("refresh spinner shown");
        }
    }

    private static int id(Activity activity, String name) {
        // Gives 0 when the app has no id of that name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private void print(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("title: " + toolbar.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows whose layout has no row_indicator never get the star.
            View indicator = row.findViewById(id(activity, "row_indicator"));
            System.out.println("row " + i + (indicator != null && indicator.getVisibility() == View.VISIBLE ? " *" : "")
                    + ": " + texts(row));
        }
        System.out.println("track: " + text(activity, R.id.track_title)
                + "  time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The pause control being visible means the screen offers Pause, i.e. it shows itself as
        // playing.
        System.out.println("seek bar: " + seekBar.getProgress() + " of " + seekBar.getMax()
                + "  showing: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "Pause" : "Play"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        // toasts holds the count already printed; when several toasts appeared since, only the
        // latest is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        String[] sounds = {"ringtone", "notification", "alarm"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Each default sound the settings hold is looked up in the media store kept at start,
            // and its DATA column, the file path, is printed.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            if (sound != null) {
                System.out.println("default " + sounds[i] + ": " + mediaStore.row(sound).getAsString(MediaStore.MediaColumns.DATA));
            }
        }
        Intent started;
        // Taking each started activity off the queue means every launch is printed once.
        while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started: " + started.getAction() + " " + started.getType() + " "
                    + started.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static String texts(View view) {
        // An invisible view hides its whole subtree from the printout.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Line breaks print as " / " so each row stays on one output line.
            return String.valueOf(((TextView) view).getText()).replace("\n", " / ");
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (child.length() > 0) {
                    // Children are joined with " | ", skipping those that print nothing.
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at a fixed 1080x1920 before drawing, so the
        // picture has that size whatever the window had.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // getAbsoluteFile gives a bare file name a parent directory, which mkdirs then creates
        // when missing.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
