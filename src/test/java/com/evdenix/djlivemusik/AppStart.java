package com.evdenix.djlivemusik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start, with Robolectric as its host (README): launches the screen named by -Dscreen
 * (default Audio487211) through its launcher intent, with the launcher extra AutoPlayTrack when
 * -DautoPlayTrack is given, plays the host's part (main looper, the services the app starts, the
 * stand-in media server and decoder), prints what the screen shows and writes a screenshot to
 * -Dshot (default target/SCREEN.png). Not part of the test run: its name matches no test pattern.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio487211");
        MediaServer mediaServer = MediaServer.start();
        try {
            PlayerHost host = new PlayerHost();
            host.player();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
            Class<? extends Activity> screenClass = null;
            for (ResolveInfo entry : entries) {
                if (entry.activityInfo.name.endsWith("." + screen)) {
                    screenClass = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                    launcher.setClassName(host.app, entry.activityInfo.name);
                }
            }
            if (screenClass == null) {
                throw new IllegalArgumentException("no launcher entry for " + screen);
            }
            String autoPlayTrack = System.getProperty("autoPlayTrack");
            if (autoPlayTrack != null) {
                launcher.putExtra("AutoPlayTrack", Integer.parseInt(autoPlayTrack));
            }
            Activity activity = Robolectric.buildActivity(screenClass, launcher).setup().get();
            for (int i = 0; i < 20; i++) {
                host.deliver();
                PlayerHost.pass(250);
            }
            host.deliver();
            print(activity);
            File shot = new File(System.getProperty("shot", "target/" + screen + ".png"));
            screenshot(activity, shot);
            System.out.println("screenshot: " + shot.getAbsolutePath());
        }
        finally {
            mediaServer.stop();
        }
    }

    private static void print(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("title: " + toolbar.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("row " + i + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("track: " + text(activity, R.id.track_title)
                + "  time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        System.out.println("seek bar: " + seekBar.getProgress() + " of " + seekBar.getMax()
                + "  showing: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "Pause" : "Play"));
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (child.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
